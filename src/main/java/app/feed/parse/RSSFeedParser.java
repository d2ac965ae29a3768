/*
 * Reads an RSS or RDF feed into a Channel with its items, attachments, sources, categories and
 * people, and tells whether a buffered stream looks like one. matches peeks at the head of the
 * stream and resets it, and the registry tries this parser before the Atom one. parse makes one
 * pull-parser pass in which the last start tag name, flags for being inside an item or an image,
 * the current item and the latest source url carry context from start tags to the text that
 * follows. People and categories are reused from the channel, then from storage through the
 * context, and plugins from storage, before new ones are created.
 */
package app.feed.parse;

import android.content.Context;
import android.util.Log;

import app.feed2.Attachment;
import app.feed2.Category;
import app.feed2.Channel;
import app.feed2.FeedItem;
import app.feed2.Person;
import app.feed2.Plugin;
import app.feed2.Source;
import app.feed.FeedCalendar;
import app.feed.TextHelper;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RSSFeedParser extends FeedParser {
	/**
	 * Returns true when the first 400 bytes contain an rss or rdf:RDF opening tag; a null stream,
	 * one without mark support, or any exception gives false.
	 */
	@Override
	public boolean matches(BufferedInputStream stream) {
        boolean res = false;
        byte[] mark = new byte[400];
        
        try {
            if (stream != null && stream.markSupported()) { 
                // A mark limit two bytes over the read size keeps the reset valid after a full
                // read, so the parser later starts from the first byte.
                stream.mark(mark.length + 2);
                stream.read(mark, 0, mark.length);
                stream.reset();
                
                String search = new String(mark);
                // A plain substring test: the tag may appear anywhere in the head, even inside a
                // comment, and a feed containing neither string is left to the next parser.
                if (search.contains("<rss") || search.contains("<rdf:RDF")) {
                    res = true;
                }
            }
        } catch (Exception e) {
            Log.v("RSSFeedParser", "Exception catched", e);
        } 

        return res;
	}

	/**
	 * Returns the filled channel, or null if anything throws, including a non-numeric ttl or
	 * enclosure length.
	 */
	@Override
	public Channel parse(BufferedInputStream stream, Context context) {
        Channel chan = new Channel("", "", "");
        String prevTag = null;
        // Url attribute of the latest source start tag; it is replaced at each source start, so a
        // source without a url sets it to null and that source's text is skipped.
        String sourceUrl = null;
        // Decides whether text goes to channel fields or to the current item.
        boolean inItem = false;
        // True inside image, so the image title, link and description are not taken as channel or
        // item values, and its url becomes the logo.
        boolean inImage = false;
        // Still refers to the last item after it ends; text after an item but still in the channel
        // goes to the channel because inItem is false.
        FeedItem item = null;
        
        try {   
            // Detect encoding
            String encoding = detectEncoding(stream);
            
            // Initialize parser
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // The parser receives characters through a reader, so the encoding from the XML
            // declaration, or utf-8 when there is none, decides how the bytes are decoded.
            parser.setInput(new InputStreamReader(stream, encoding));
            
            // Parse feed
            int eventType = parser.next();  
            // Each branch below handles one event type, and the variables above carry context
            // between events.
            while(eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    
                } else if (eventType == XmlPullParser.START_TAG) {
                    prevTag = parser.getName();
                    // A new item starts unread and joins the channel only at its end tag.
                    if (prevTag.equalsIgnoreCase("item")) {
                        // Start new feed item
                        inItem = true;
                        item = new FeedItem("", "", "", new FeedCalendar());
                        item.setRead(false);
                    } else if (item != null && prevTag.equalsIgnoreCase("enclosure")) {
                        // An enclosure is attached only when url, length and type are all present;
                        // the length is read as a long and cut down with intValue.
                        String encUrl = parser.getAttributeValue(null, "url");
                        String encLen = parser.getAttributeValue(null, "length");
                        String encType = parser.getAttributeValue(null, "type");
                        if (encUrl != null && encLen != null && encType != null) {
                            Attachment att = new Attachment(encUrl, Long.valueOf(encLen).intValue(), "", encType);
                            item.addAttachment(att);
                        }
                    } else if (item != null && prevTag.equalsIgnoreCase("source")) {
                        // Retrieve source URL
                        sourceUrl = parser.getAttributeValue(null, "url");
                    } else if (prevTag.equalsIgnoreCase("image")) {
                        // Until the image end tag, title, link and description stay out of the
                        // channel, title and link stay out of the item, and url sets the channel
                        // image.
                        inImage = true;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    prevTag = parser.getName();
                    // Closing an item adds it to the channel; prevTag is then cleared for every
                    // end tag.
                    if (prevTag.equalsIgnoreCase("item") && item != null) {
                        // Close item                        
                        chan.addItem(item);
                        inItem = false;
                    } else if (prevTag.equalsIgnoreCase("image")) {
                        inImage = false;
                    }
                    
                    // Reset previous tag
                    prevTag = null;
                } else if (eventType == XmlPullParser.TEXT) {
                    // prevTag is null after any end tag, so only text right after a start tag is
                    // applied.
                    if (prevTag != null) {
                        if (inItem == false) {
                            // Channel tags
                            if (prevTag.equalsIgnoreCase("title") && !inImage) {
                                // Title, link and description inside an image skip these branches
                                // and match none of the later tests.
                                chan.setTitle(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("link") && !inImage) {
                                chan.setLink(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("description") && !inImage) {
                                chan.setDescription(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("language")) {
                                chan.setLanguage(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("rating")) {
                                chan.setRating(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("hour")) {
                                // Each hour and day element is passed on separately as its text.
                                chan.setSkipHours(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("day")) {
                                chan.setSkipDays(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("pubDate")) {
                                // Channel dates reach FeedCalendar untrimmed; item dates below are
                                // trimmed.
                                chan.setPublished(new FeedCalendar(parser.getText()));
                            } else if (prevTag.equalsIgnoreCase("lastBuildDate")) {
                                chan.setBuild(new FeedCalendar(parser.getText()));
                            } else if (prevTag.equalsIgnoreCase("copyright")) {
                                chan.setCopyright(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("docs")) {
                                chan.setDocs(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("url") && inImage) {
                                // Only a url inside an image sets the channel image.
                                chan.setImage(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("ttl")) {
                                // Long.valueOf throws on a non-numeric ttl, which makes the whole
                                // parse return null.
                                chan.setTtl(Long.valueOf(parser.getText()));
                            } else if (prevTag.equalsIgnoreCase("generator")) {                                
                                // Attempt to find existing plugin entity
                                Plugin plugin = Plugin.findByName(parser.getText(), context);
                                // The generator text is looked up as a stored plugin name and
                                // becomes the name of a new plugin when none is found.
                                if (plugin == null) {
                                    // Create a new plugin entity
                                    plugin = new Plugin(parser.getText());
                                }
                                chan.setGenerator(plugin);
                            } else if (prevTag.equalsIgnoreCase("webmaster")) {
                                // Attempt to find contained person
                                Person person = chan.findPerson(parser.getText(), context);
                                // Lookup order is the channel's people, then stored people by
                                // email, then a new person keyed by the same text.
                                if (person == null) {
                                    // Attempt to find existing person
                                    person = Person.findByEmail(parser.getText(), context);
                                }
                                if (person == null) {
                                    // Create a new person
                                    person = new Person(parser.getText());
                                }
                                chan.setWebmaster(person);
                            } else if (prevTag.equalsIgnoreCase("category")) {
                                // Attempt to find contained category
                                Category cat = chan.findCategory(parser.getText(), context);
                                if (cat == null) {
                                    // Attempt to find existing category
                                    cat = Category.findByTerm(parser.getText(), context);
                                }
                                if (cat == null) {
                                    // Create a new category
                                    cat = new Category(parser.getText());
                                }
                                chan.addCategory(cat);
                            } else if (prevTag.equalsIgnoreCase("managingEditor")) {
                                // Attempt to find contained person
                                Person person = chan.findPerson(parser.getText(), context);
                                if (person == null) {
                                    // Attempt to find existing person
                                    person = Person.findByEmail(parser.getText(), context);
                                }
                                if (person == null) {
                                    // Create a new person
                                    person = new Person(parser.getText());
                                }
                                // managingEditor becomes the channel author, using the same lookup
                                // as webmaster.
                                chan.setAuthor(person);
                            }
                        } else if (item != null) {
                            // Item tags
                            if (prevTag.equalsIgnoreCase("guid")) {
                                // guid gives the item's custom id.
                                item.setCustomId(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("title") && !inImage) {
                                // Item title and link also skip values inside an image.
                                item.setTitle(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("link") && !inImage) {
                                item.setLink(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("description")) {
                                // Unlike title and link, description is taken even inside an image
                                // within an item.
                                item.setDescription(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("author")) {
                                // Attempt to find contained person
                                Person person = chan.findPerson(parser.getText(), context);
                                // Item authors are looked up among the channel's people first, so
                                // a person the channel already holds is reused.
                                if (person == null) {
                                    // Attempt to find existing person
                                    person = Person.findByEmail(parser.getText(), context);
                                }
                                if (person == null) {
                                    // Create a new person
                                    person = new Person(parser.getText());
                                }
                                item.setAuthor(person);
                            } else if (prevTag.equalsIgnoreCase("category")) {
                                // Attempt to find contained category
                                Category cat = chan.findCategory(parser.getText(), context);
                                if (cat == null) {
                                    // Attempt to find existing category
                                    cat = Category.findByTerm(parser.getText(), context);
                                }
                                if (cat == null) {
                                    // Create a new category
                                    cat = new Category(parser.getText());
                                }
                                // Item categories are looked up among the channel's categories
                                // first but added only to the item.
                                item.addCategory(cat);
                            } else if (prevTag.equalsIgnoreCase("pubDate") || prevTag.equalsIgnoreCase("date") || prevTag.equalsIgnoreCase("dc:date")) {
                                // pubDate, date and dc:date all set the published date, checking
                                // both the bare and the prefixed name; the text is trimmed before
                                // parsing.
                                item.setPublished(new FeedCalendar(TextHelper.trim(parser.getText())));
                            } else if (sourceUrl != null && prevTag.equalsIgnoreCase("source")) {
                                // Create new source and add it to feed item
                                Source src = new Source(parser.getText(), sourceUrl);
                                // A source element becomes a Source built from its text and the
                                // url kept at its start tag.
                                item.addSource(src);
                            }         
                        }
                    }
                }
                
                // Parse next element
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Any exception discards the partial channel, so callers get null as the parser
            // contract states.
            chan = null;
        }
        
        return chan;
	}
}
