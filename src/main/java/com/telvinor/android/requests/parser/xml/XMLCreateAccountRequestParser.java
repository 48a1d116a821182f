/*
 * Reads the user account from a create-account XML reply into a UserInfo and stores it on a
 * CreateAccountRequestResult. Opening "ua" creates the UserInfo and sets the inherited ok flag.
 * Flags for the token, id, names and email send text to the matching setter in processOkTag.
 * Closing "ua" publishes the UserInfo and nulls the field. The three methods share the flags and
 * userInfo, so calls must come in document order.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.data.UserInfo;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.CreateAccountRequestResult;

public class XMLCreateAccountRequestParser extends XMLGenericParser implements RequestParser {

    /**
     * Error codes are held as strings, so they match only the exact digit text.
     */
    public static final String FAILED_TO_CREATE = "10020";
    public static final String USERNAME_EXISTS = "10021";
    public static final String INVALID_CUSTOMER_NAME = "10022";
    public static final String INVALID_PASSWORD = "10023";
    public static final String INVALID_EMAIL = "10024";

    ///// FLAGS
    private boolean insideUserAccount = false;
    private boolean insideToken = false;
    private boolean insideId = false;
    private boolean insideFirstName = false;
    private boolean insideLastName = false;
    private boolean insideEmailAddress = false;

    ///// DATA
    private UserInfo userInfo;

    public XMLCreateAccountRequestParser() {
        super();
        this.requestResult = new CreateAccountRequestResult();
    }


    /**
     * Returns true for the six tag names in the switch; any other name returns false and changes
     * no state.
     */
    protected boolean parseStartTag(final String localName) {
        boolean handled = false;
        switch (localName) {
            case "ua":
                insideUserAccount = true;
                this.ok = true;
                userInfo = new UserInfo();
                // falls through: the token flag is set as well
            case "tk":
                insideToken = true;
                handled = true;
                break;
            case "id":
                insideId = true;
                handled = true;
                break;
            case "fn":
                insideFirstName = true;
                handled = true;
                break;
            case "ln":
                insideLastName = true;
                handled = true;
                break;
            case "em":
                insideEmailAddress = true;
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    protected boolean parseEndTag(final String localName) {
        boolean handled = false;

        switch (localName) {
            case "ua":
                ((CreateAccountRequestResult) requestResult).setUserInfo(userInfo);
                userInfo = null;
                this.ok = false;
                insideUserAccount = false;
                // falls through: the token flag is cleared as well
            case "tk":
                insideToken = false;
                handled = true;
                break;
            case "id":
                insideId = false;
                handled = true;
                break;
            case "fn":
                insideFirstName = false;
                handled = true;
                break;
            case "ln":
                insideLastName = false;
                handled = true;
                break;
            case "em":
                insideEmailAddress = false;
                handled = true;
                break;
            default:
                break;
        }

        return handled;
    }

    /**
     * insideToken is tested first, so while it is set any text goes to the token, even inside "id"
     * or the name tags; because opening "ua" also raises it, this holds until "tk" or "ua" closes.
     */
    protected boolean processOkTag(final String chars) {
        boolean result;

        if (insideToken) {
            userInfo.setToken(chars);
            result = true;
        } else if (insideId) {
            userInfo.setId(chars);
            result = true;
        } else if (insideFirstName) {
            userInfo.setFirstName(chars);
            result = true;
        } else if (insideLastName) {
            userInfo.setLastName(chars);
            result = true;
        } else if (insideEmailAddress) {
            userInfo.setEmail(chars);
            result = true;
        } else {
            // Text with no field flag raised, such as whitespace between tags, returns false.
            result = false;
        }

        return result;
    }
}
