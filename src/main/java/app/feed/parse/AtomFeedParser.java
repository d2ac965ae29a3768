/*
 * Reads an Atom feed into a Channel with its entries, categories, people and generator plugin, and
 * tells whether a buffered stream looks like Atom. matches peeks at the head of the stream and
 * resets it, so parse can then read the same bytes from the start. parse makes one pull-parser
 * pass in which the latest start tag name, a flag for being inside an entry, the current item and
 * the pending author or contributor fields carry context from start tags to the text and end tags
 * that follow. Categories and people are reused from the channel first, then looked up in storage
 * through the context, and only then created.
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
import app.feed.FeedCalendar;
import app.feed.TextHelper;

import java.io.BufferedInputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AtomFeedParser extends FeedParser {
	/**
	 * Returns true only when the head of the stream declares the Atom namespace; a null stream,
	 * one without mark support, or any exception gives false.
	 */
	@Override
	public boolean matches(BufferedInputStream stream) {
		boolean res = false;
		byte[] mark = new byte[400];
		
		try {
			if (stream != null && stream.markSupported()) { 
				// The mark limit is two bytes more than the read size, so the reset below is still
				// allowed after a full 400-byte read and the parser later starts from the first
				// byte.
				stream.mark(mark.length + 2);
				// A single read may return fewer than 400 bytes; the unfilled bytes stay zero and
				// cannot match the search.
				stream.read(mark, 0, mark.length);
				stream.reset();
				
				// Decoded with the platform default charset; the namespace text being searched is
				// plain ASCII.
				String search = new String(mark);
				// Both quote styles are accepted, and the prefix test also covers whatever follows
				// the namespace, such as the closing quote.
				if (search.contains("xmlns=\"http://www.w3.org/2005/Atom") || search.contains("xmlns='http://www.w3.org/2005/Atom")) {
					res = true;
				}
			}
		} catch (Exception e) {
			Log.v("AtomFeedParser", "Exception catched", e);
		} 

		return res;
	}

	/**
	 * Returns the filled channel, or null when anything throws while reading, parsing or
	 * converting a value, so a partial channel is never returned.
	 */
	@Override
	public Channel parse(BufferedInputStream stream, Context context) {
        // The empty title, link and description are overwritten as the matching channel text
        // arrives.
        Channel chan = new Channel("", "", "");
        // Name of the most recent start tag; it is cleared at every end tag, so only text that
        // directly follows a start tag is applied to a field, and whitespace after an end tag is
        // ignored.
        String prevTag = null;
        boolean inItem = false;
        // The current entry; it still refers to the last entry after that entry ends, so inItem
        // rather than this reference tells channel fields from entry fields.
        FeedItem item = null;
        // Set from the generator start tag and given its name when the generator text arrives.
        Plugin plugin = null;
        // Type of the latest content element, consulted only when text follows a content tag.
        String contentType = "";         
        // Fields of the author or contributor being read; they gather across the name, uri and
        // email children and are cleared when a person with an email is recorded.
        String grpName = null, grpUri = null, grpEmail = null;
        
        try {
            // Detect encoding
            String encoding = detectEncoding(stream);
            
            // Initialize parser
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // The parser receives characters through a reader, so the encoding taken from the XML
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
                    // A new entry replaces the current item and starts unread; it joins the
                    // channel only at its end tag.
                    if (prevTag.equalsIgnoreCase("entry")) {
                        // Start new feed item 
                        inItem = true;
                        item = new FeedItem("", "", "", new FeedCalendar());
                        item.setRead(false);
                                                
                    } else if (prevTag.equalsIgnoreCase("link") && !inItem) {
                        // Channel link
                        String type = parser.getAttributeValue(null, "rel");
                        String lang = parser.getAttributeValue(null, "hreflang");
                        String href = parser.getAttributeValue(null, "href");
                        // A self link with hreflang sets the channel language; any other channel
                        // link with an href, including a self link without hreflang, sets the
                        // channel link. Example: rel="self" href="a" with no hreflang sets the
                        // link to a.
                        if ("self".equalsIgnoreCase(type) && lang != null) {
                            // Set language
                            chan.setLanguage(lang);
                        } else if (href != null) {
                            chan.setLink(href);
                        }
                                                
                    } else if (prevTag.equalsIgnoreCase("generator") && !inItem) {
                        // Detect plugin entity
                        String pluginUri = parser.getAttributeValue(null, "uri");
                        String pluginVersion = parser.getAttributeValue(null, "version");
                        // Without a uri attribute the plugin variable keeps its previous value,
                        // which is null unless an earlier generator set it.
                        if (pluginUri != null) {
                            // Attempt to find existing plugin entity
                            plugin = Plugin.findByUrl(pluginUri, context);
                            // A stored plugin is reused only when its version equals the
                            // generator's version ignoring case; a missing version attribute never
                            // matches, so a new plugin is built with the uri, the version and an
                            // empty name that the text event fills.
                            if (plugin == null || !plugin.getVersion().equalsIgnoreCase(pluginVersion)) {
                                // Build new plugin
                                plugin = new Plugin("");
                                plugin.setUrl(pluginUri);
                                plugin.setVersion(pluginVersion);
                            }
                        }                 
                        
                    } else if (prevTag.equalsIgnoreCase("category")) {
                        // Find category
                        String key = parser.getAttributeValue(null, "term");
                        // Lookup order is the channel, then stored categories by term, then a new
                        // category; label and scheme are set only on a newly created one.
                        Category cat = chan.findCategory(key, context);
                        if (cat == null) {
                            // Attempt to find existing category
                            cat = Category.findByTerm(key, context);
                            if (cat == null) {
                                // Create category
                                cat = new Category(key);
                                cat.setLabel(parser.getAttributeValue(null, "label"));
                                cat.setScheme(parser.getAttributeValue(null, "scheme"));
                            }                     
                        }
                        
                        // Setup in channel or item
                        if (!inItem) {
                            // Category elements are handled the same inside and outside entries;
                            // only the target differs.
                            chan.addCategory(cat);
                        } else if (item != null) {
                            item.addCategory(cat);
                        }
                        
                    } else if (prevTag.equalsIgnoreCase("link")) {
                        // Parse link
                        String rel = parser.getAttributeValue(null, "rel");
                        // Reached only inside an entry, since channel links were handled above, so
                        // item is set here.
                        String type = parser.getAttributeValue(null, "type");
                        String href = parser.getAttributeValue(null, "href");
                        String len = parser.getAttributeValue(null, "length");
                                                
                        // Process link
                        if (rel != null && !rel.equalsIgnoreCase("alternate")) {
                            // Among non-alternate links, self sets the entry link and enclosure
                            // with a length becomes an attachment; other rels, and enclosures
                            // without a length, are ignored. The length is read as a long and cut
                            // down with intValue, and a non-numeric length throws, ending the
                            // parse with a null channel. A missing rel or alternate sets the entry
                            // link.
                            if (item != null && rel.equalsIgnoreCase("self") && inItem) {
                                // Self link
                                item.setLink(href);
                                                            
                            } else if (item != null && len != null && rel.equalsIgnoreCase("enclosure") && inItem) {
                                // Create attachment
                                Attachment att = new Attachment(href, Long.valueOf(len).intValue(), "", type);
                                item.addAttachment(att);
                            }
                            
                        } else {
                            // Alternate link, which a link without rel is too
                            item.setLink(href);
                        }
                    
                    } else if (prevTag.equalsIgnoreCase("content") && inItem) {
                        // Kept for the text event, which uses content only for the html, xhtml or
                        // text types. A missing type means text.
                        contentType = parser.getAttributeValue(null, "type");
                        // Example: content without a type counts as text and later fills the
                        // description, while type="image/png" keeps that type and its text is not
                        // used.
                        if (contentType == null) {
                            contentType = "text";
                        }
                    } 
                    
                } else if (eventType == XmlPullParser.END_TAG) {
                    // End tags close entries and record people; prevTag is cleared afterwards in
                    // every case.
                    prevTag = parser.getName();
                    // An entry is added only when it closes; one cut off by a parse error is lost
                    // along with the channel.
                    if (prevTag.equalsIgnoreCase("entry") && item != null) {
                        // Embed item
                        chan.addItem(item);
                        inItem = false;
                        
                    } else if (prevTag.equalsIgnoreCase("author") && grpEmail != null) {
                        // Attempt to find contained person
                        Person person = null;
                        // Only an author with an email is recorded; the person is reused from the
                        // channel, then from storage by email, and only a newly created person
                        // takes the gathered name and uri.
                        person = chan.findPerson(grpEmail, context);
                        if (person == null) {
                            // Attempt to find existing person
                            person = Person.findByEmail(grpEmail, context);
                            if (person == null) {
                                // Create a new person
                                person = new Person(grpEmail);
                                person.setName(grpName);
                                person.setUrl(grpUri);
                            }
                        } 
                        
                        // Setup in channel or item
                        if (!inItem) {
                            // Outside an entry the author belongs to the channel, inside to the
                            // current entry.
                            chan.setAuthor(person);                            
                        } else if (item != null) {
                            item.setAuthor(person);  
                        }
                        
                        // Reset variables
                        grpName = null;
                        grpUri = null;
                        grpEmail = null;
                        
                    } else if (prevTag.equalsIgnoreCase("contributor") && grpEmail != null) {
                        // Attempt to find contained person
                        Person person = null;
                        // Same lookup as for authors; a channel-level contributor is added to the
                        // channel's people and an entry-level one to the entry's contributors.
                        person = chan.findPerson(grpEmail, context);
                        if (person == null) {
                            // Attempt to find existing person
                            person = Person.findByEmail(grpEmail, context);
                            if (person == null) {
                                // Create a new person
                                person = new Person(grpEmail);
                                person.setName(grpName);
                                person.setUrl(grpUri);
                            }
                        } 
                        
                        // Setup in channel or item
                        if (!inItem) {
                            chan.addPerson(person);
                        } else if (item != null) {
                            item.addContributor(person);
                        }

                        // Reset variables
                        grpName = null;
                        grpUri = null;
                        grpEmail = null;   
                    }    
                    
                    // Reset previous tag
                    prevTag = null;
                    
                } else if (eventType == XmlPullParser.TEXT) {
                    // Text is applied only when it directly follows a start tag; text after an end
                    // tag finds prevTag null.
                    if (prevTag != null) {
                        // Channel fields are taken while no entry is open.
                        if (inItem == false) {
                            // Channel tags
                            if (prevTag.equalsIgnoreCase("id")) {
                                chan.setGuid(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("title")) {
                                chan.setTitle(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("subtitle")) {
                                chan.setDescription(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("rating")) {
                                chan.setRating(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("updated")) {
                                // Channel dates reach FeedCalendar untrimmed, unlike entry dates
                                // below.
                                chan.setBuild(new FeedCalendar(parser.getText()));
                            } else if (prevTag.equalsIgnoreCase("published")) {
                                chan.setPublished(new FeedCalendar(parser.getText()));
                            } else if (prevTag.equalsIgnoreCase("icon")) {
                                chan.setIcon(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("logo")) {
                                chan.setImage(parser.getText());
                            } else if (prevTag.equalsIgnoreCase("generator")) {
                                // Set plugin name and add it to channel as generator
                                if (plugin != null) {
                                    // The name is set only when a generator start tag with a uri
                                    // produced a plugin; otherwise the generator text is dropped.
                                    plugin.setName(parser.getText());
                                    chan.setGenerator(plugin);
                                }
                            } else if (prevTag.equalsIgnoreCase("name")) {
                                // Person properties
                                grpName = parser.getText();                      
                            } else if (prevTag.equalsIgnoreCase("uri")) {
                                // Person children are gathered here and used at the author or
                                // contributor end tag.
                                grpUri = parser.getText();
                            } else if (prevTag.equalsIgnoreCase("email")) {
                                grpEmail = parser.getText();
                            }
                            
                        } else if (item != null) {
                            // Either guid or id gives the entry's custom id.
                            if (prevTag.equalsIgnoreCase("guid") || prevTag.equalsIgnoreCase("id")) {
                                item.setCustomId(parser.getText());
                                
                            } else if (prevTag.equalsIgnoreCase("title")) {
                                item.setTitle(parser.getText());
                                
                            } else if (prevTag.equalsIgnoreCase("summary") || 
                                      (prevTag.equalsIgnoreCase("content") && (contentType.equalsIgnoreCase("html") || contentType.equalsIgnoreCase("xhtml") || contentType.equalsIgnoreCase("text")))) {
                                // Summary and content of type html, xhtml or text both go to the
                                // description; content of any other type is skipped.
                                item.setDescription(parser.getText());
                                
                            } else if (prevTag.equalsIgnoreCase("published")) {
                                // Entry dates are trimmed first, so whitespace around the value
                                // inside the element does not reach FeedCalendar.
                                item.setPublished(new FeedCalendar(TextHelper.trim(parser.getText())));
                                
                            } else if (prevTag.equalsIgnoreCase("updated")) {
                                item.setUpdated(new FeedCalendar(TextHelper.trim(parser.getText())));
                                
                            } else if (prevTag.equalsIgnoreCase("name")) {
                                // Person properties of the item
                                grpName = parser.getText();
                            } else if (prevTag.equalsIgnoreCase("uri")) {
                                // Entry-level person fields use the same variables as
                                // channel-level ones.
                                grpUri = parser.getText();
                            } else if (prevTag.equalsIgnoreCase("email")) {
                                grpEmail = parser.getText();
                            } else if (prevTag.equalsIgnoreCase("source")) {
                                // Source element is not handled
                            }                                        
                        }
                    }
                }
                
                // Advance to the next event; the loop ends at END_DOCUMENT.
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Any failure, such as malformed XML, an unsupported encoding name or a non-numeric
            // length, drops the whole channel, so callers get null as the parser contract states.
            chan = null;
        }
        
        return chan;
	}
}
