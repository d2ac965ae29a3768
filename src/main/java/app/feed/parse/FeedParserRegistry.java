package app.feed.parse;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registry of feed parsers available.
 */
public class FeedParserRegistry {
    private static FeedParserRegistry instance = null;
    
    private List<FeedParser> parsers;
    
    /**
     * Gets the singleton instance of this class.
     * @return The singleton instance.
     */
    public static FeedParserRegistry getInstance() {
        if (instance == null) {
            instance = new FeedParserRegistry();
        }
        return instance;
    }
    
    /**
     * Constructor.
     */
    public FeedParserRegistry() {
        // Order matters: findParser returns the first parser that matches, so RSS is tried before
        // Atom.
        parsers = new ArrayList<FeedParser>();
        
        // Register parsers
        parsers.add(new RSSFeedParser());
        parsers.add(new AtomFeedParser());
    }
    
    /**
     * Finds the first parser able to parse contents whose stream is identified by specified parameter.
     * @param stream The stream containing feed contents to parse.
     * @return The parser capable of parsing specified contents, null if no contents recognized.
     */
    public FeedParser findParser(BufferedInputStream stream) {
        FeedParser res = null;
        try {
            Iterator<FeedParser> iter = parsers.iterator();
            while (iter.hasNext()) {
                // Get next parser
                FeedParser parser = iter.next();
                
                // Check parser
                if (parser.matches(stream)) {
                    res = parser;
                    break;
                }
            }
            
            // Reset stream state when no parser matched
            if (res == null) {
                // Each matches() already rewinds the stream; this rewinds to the mark once more
                // before null is returned.
                stream.reset();
            }
        } catch (Exception err) {
            // Any failure, including one from reset(), is reported the same way as no match.
            res = null;
        }  
        
        return res;
    }
}
