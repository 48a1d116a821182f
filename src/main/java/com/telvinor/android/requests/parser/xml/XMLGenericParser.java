/*
 * Base SAX handler that turns a response into a RequestResult or a RequestError and leaves
 * response-specific tags to subclasses. parse registers this object as the content handler.
 * startElement clears the text buffer and asks parseStartTag first, so subclass tags take
 * precedence over the shared ns and nok/error tags, and any other tag is remembered as unknown.
 * endElement runs processTag before clearing flags, and text goes to processOkTag only while ok is
 * true, or to error fields while ok is false and nok is set.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.data.Dataset;
import com.telvinor.android.data.EmergencyMessage;
import com.telvinor.android.requests.result.RequestError;
import com.telvinor.android.requests.result.RequestResult;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XMLGenericParser extends DefaultHandler {

	// XML Encoding
	public static final String FALSE = "0";
	/**
	 * Booleans are encoded this way on the wire; processTag sets the emergency exit only when the
	 * text equals TRUE, so any other value means false.
	 */
	public static final String TRUE = "1";

	/**
	 * Set by the first unrecognised start tag and cleared by the next unrecognised end tag; inside
	 * an emergency desc block the unknown tag's name becomes the key of the stored text.
	 */
	protected boolean isUnknownTag = false;

	/**
	 * Subclasses set this when their success root element opens and clear it when it closes;
	 * processTag uses it to choose between processOkTag and error handling.
	 */
	protected boolean ok = false;

	private boolean ns = false;
	private boolean ex = false; // en ns
	private boolean desc = false;// en ns
	private boolean em_title = false;// en desc
	private boolean em_message = false;// en desc
	private boolean btn = false;// en desc
	private boolean dwn = false;// en ns

	private boolean nok = false;
	private boolean error = false; // en nok
	private boolean errorid = false; // en error
	private boolean errortext = false; // en error
	private boolean errorextra = false; // en error
	private boolean start = false; // en errorextra
	private boolean end = false; // en errorextra

	protected StringBuffer buffer = new StringBuffer();

	protected String unknownTag = null;

	protected RequestResult requestResult = null;
	protected RequestError requestError = null;
	private EmergencyMessage emergency_message = null;

	/**
	 * Created when desc opens, keyed by the name of the tag wrapping each text, and copied to the
	 * EmergencyMessage when desc closes if not empty.
	 */
	private Hashtable<String, String> emergency_title = null;
	private Hashtable<String, String> emergency_message_text = null;
	private Hashtable<String, String> emergency_button = null;

	public RequestResult getResult() {
		return requestResult;
	}

	public void setResult(RequestResult requestResult) {
		this.requestResult = requestResult;
	}

	public RequestError getError() {
		return requestError;
	}

	public void setError(RequestError requestError) {
		this.requestError = requestError;
	}

	/**
	 * SAX, configuration and I/O failures are logged and leave a RequestError with code -2 instead
	 * of propagating; whatever was already written to requestResult stays there.
	 */
	public void parse(InputSource input) {
		try {
			SAXParserFactory spf = null;
			SAXParser sp = null;
			XMLReader xr = null;
			spf = SAXParserFactory.newInstance();

			sp = spf.newSAXParser();
			xr = sp.getXMLReader();
			// Never load external entities
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity resolves to empty input, so nothing outside the
					// document is read.
					return new InputSource(new StringReader(""));
				}
			});
			xr.setContentHandler(this);
			xr.parse(input);
		} catch (SAXException e) {
			Dataset.log(e.getMessage());

			requestError = new RequestError();
			requestError.setErrorCode("-2");
		} catch (ParserConfigurationException e) {
			Dataset.log(e.getMessage());

			requestError = new RequestError();
			requestError.setErrorCode("-2");
		} catch (IOException e) {
			Dataset.log(e.getMessage());

			requestError = new RequestError();
			requestError.setErrorCode("-2");
		}
	}

	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Clearing here means text that comes before a child element is discarded when that child
		// opens.
		buffer.setLength(0);

		if (parseStartTag(localName)) {
		} else if (localName.equals("ns")) {
			emergency_message = new EmergencyMessage();
			ns = true;
		} else if (localName.equals("ex")) {
			ex = true;
		} else if (localName.equals("desc")) {
			desc = true;
			emergency_title = new Hashtable<String, String>();
			emergency_message_text = new Hashtable<String, String>();
			emergency_button = new Hashtable<String, String>();
		} else if (localName.equals("ti")) {
			em_title = true;
		} else if (localName.equals("tx")) {
			em_message = true;
		} else if (localName.equals("btn")) {
			btn = true;
		} else if (localName.equals("dwn")) {
			dwn = true;
		} else if (localName.equals("nok")) {
			nok = true;
		} else if (localName.equals("error")) {
			requestError = new RequestError();
			error = true;
		} else if (localName.equals("errorid")) {
			errorid = true;
		} else if (localName.equals("errortext")) {
			errortext = true;
		} else if (localName.equals("errorextra")) {
			errorextra = true;
		} else if (localName.equals("start")) {
			start = true;
		} else if (localName.equals("end")) {
			// Only the outermost unknown tag is recorded; a nested unknown start leaves unknownTag
			// unchanged.
			end = true;
		} else if (!isUnknownTag) {
			isUnknownTag = true;
			unknownTag = localName;
		}
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Text is processed before this tag's flag is cleared; in the reverse order every leaf
		// element's text would find its flag already false.
		processTag();
		if (parseEndTag(localName)) {
		} else if (localName.equals("ns")) {
			requestResult.setEmergencyMessage(emergency_message);
			emergency_message = null;
			ns = false;
		} else if (localName.equals("ex")) {
			ex = false;
		} else if (localName.equals("desc")) {
			desc = false;
			if (emergency_message != null) {
				if (emergency_title != null && !emergency_title.isEmpty()) {
					emergency_message.setTitles(emergency_title);
				}
				if (emergency_message_text != null
						&& !emergency_message_text.isEmpty()) {
					emergency_message.setMessages(emergency_message_text);
				}
				if (emergency_button != null && !emergency_button.isEmpty()) {
					emergency_message.setButtons(emergency_button);
				}
			}
			emergency_title = null;
			emergency_message_text = null;
		} else if (localName.equals("ti")) {
			em_title = false;
		} else if (localName.equals("tx")) {
			em_message = false;
		} else if (localName.equals("btn")) {
			btn = false;
		} else if (localName.equals("dwn")) {
			dwn = false;
		} else if (localName.equals("nok")) {
			nok = false;
		} else if (localName.equals("error")) {
			error = false;
		} else if (localName.equals("errorid")) {
			errorid = false;
		} else if (localName.equals("errortext")) {
			errortext = false;
		} else if (localName.equals("errorextra")) {
			errorextra = false;
		} else if (localName.equals("start")) {
			start = false;
		} else if (localName.equals("end")) {
			end = false;
		} else if (isUnknownTag) {
			isUnknownTag = false;
			unknownTag = null;
		}
	}

	protected abstract boolean parseStartTag(String localName);

	protected abstract boolean parseEndTag(String localName);

	/**
	 * Returns true when the text was consumed; false lets processTag try the emergency-message
	 * fields.
	 */
	protected abstract boolean processOkTag(String chars);

	public void processTag() {
		boolean tagIsKnown;
		if (buffer.length() != 0) {
			String chars = buffer.toString();

			if (ok) {
				tagIsKnown = processOkTag(chars);
				// Emergency content is handled only when the subclass rejects the text, so
				// subclasses return false for text they do not own.
				if (!tagIsKnown && ns) {
					if (ex) {
						emergency_message
								.setEmergencyExit(chars.equals(TRUE) ? true
										: false); // emergency exit
					} else if (desc) {
						// Inside desc the text must sit in an unknown child of ti, tx or btn; for
						// example <ti><a>Notice</a></ti> stores Notice under key a in the titles
						// table.
						if (isUnknownTag) {
							if (em_title) {
								emergency_title.put(unknownTag, chars);
							} else if (em_message) {
								emergency_message_text.put(unknownTag, chars);
							} else if (btn) {
								emergency_button.put(unknownTag, chars);
							}
						}
					} else if (dwn) {
						emergency_message.setDownloadLink(chars);
					}
				}
			} else if (nok) {
				if (error) {
					if (errorid) {
						requestError.setErrorCode(chars);
					} else if (errortext) {
						requestError.setErrorMessage(chars);
					} else if (errorextra) {
						if (start) {
							requestError.setErrorStart(chars);
						} else if (end) {
							requestError.setErrorEnd(chars);
						}
					}
				}
			}
		}
	}

	public void characters(char[] ch, int start, int length) {
		// Appends rather than replaces, since one text node can arrive in several chunks.
		buffer.append(new String(ch, start, length));
	}

	protected BigDecimal parseCharsToDecimal(String chars) {
		BigDecimal bigDec = null;

		// Whitespace-only text gives null rather than zero; for example " 12.50 " gives 12.50,
		// while text that is not a number makes the BigDecimal constructor throw
		// NumberFormatException.
		if (chars.trim().length() > 0) {
			bigDec = new BigDecimal(chars.trim());
		}

		return bigDec;
	}
}
