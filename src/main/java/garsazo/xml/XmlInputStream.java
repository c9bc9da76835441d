package garsazo.xml;

import java.io.IOException;
import java.io.InputStream;

/**
 * Serves one document per parse from a stream that may carry several.
 */
public class XmlInputStream extends InputStream {
	private static final int STATE_NONE = 0;
	private static final int STATE_TAGSTART = 1;
	private static final int STATE_TAGNAME = 2;
	private static final int STATE_STARTTAGOVER = 3;
	private static final int STATE_ENDTAGSTART = 4;
	private static final int STATE_EMPTYTAGEND = 5;

	private InputStream inputStream;
	private int headerReadIndex = 0;
	private String header = "<?xml version='1.0' encoding='GBK' ?>";
	private int tagLevel = 0;
	private int shouldReturnEnd = 0;
	private int state;

	public XmlInputStream(InputStream is) {
		inputStream = is;
		resetForParse();
	}

	// Prepends the XML header, then tracks tag nesting so that after the
	// root element is closed the parser sees the end of the stream.
	public int read() throws IOException {
		int ch = -1;
		if (inputStream != null) {
			if (shouldReturnEnd > 0) {
				--shouldReturnEnd;
			} else if (headerReadIndex < header.length()) {
				ch = header.charAt(headerReadIndex++);
			} else {
				ch = inputStream.read();
				if (ch == '/') {
					if (state == STATE_TAGSTART) {
						state = STATE_ENDTAGSTART;
						// A '/' right after '<' opens an end tag, so the level drops before that
						// tag's '>' arrives.
						--tagLevel;
					} else if (state == STATE_TAGNAME) {
						// Closes an empty tag only if '>' follows; a '/' in an attribute value does not.
						state = STATE_EMPTYTAGEND;
					}
				} else if (ch == '<') {
					state = STATE_TAGSTART;
				} else if (ch == '>') {
					if (state == STATE_EMPTYTAGEND) {
						state = STATE_ENDTAGSTART;
					}
					if (state == STATE_TAGNAME) {
						state = STATE_STARTTAGOVER;
						++tagLevel;
					} else if (state == STATE_ENDTAGSTART && tagLevel == 0) {
						// The root has closed. This '>' is still returned, then the next two reads
						// give -1, and reading resumes after that.
						shouldReturnEnd = 2;
					}
				} else {
					if (state == STATE_TAGSTART || state == STATE_EMPTYTAGEND) {
						state = STATE_TAGNAME;
					}
				}
			}
		}
		return ch;
	}

	// The underlying stream stays open for further documents.
	@Override
	public void close() {
	}

	public void resetForParse() {
		headerReadIndex = 0;
		tagLevel = 0;
		shouldReturnEnd = 0;
		state = STATE_NONE;
	}

	/**
	 * From here on, read always returns -1; resetForParse does not bring the stream back.
	 */
	public void delete() {
		inputStream = null;
	}
}
