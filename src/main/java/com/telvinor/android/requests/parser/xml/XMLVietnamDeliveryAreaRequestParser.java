/*
 * Builds a VietnamDeliveryAreaRequestResult from an XML list of area nodes. The dd element toggles
 * the inherited ok flag, the tp text becomes the list type, and an ls element starts a new list
 * that is passed to the result at its end tag. Each im element creates an area that is filled from
 * the nm, id and en text and kept only if it passes a check at the im end tag.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.data.VietnamDeliveryArea;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.VietnamDeliveryAreaRequestResult;

import java.util.ArrayList;

public class XMLVietnamDeliveryAreaRequestParser extends XMLGenericParser implements
        RequestParser {

    private boolean inListType = false;
    private boolean inList = false;
    private boolean inItem = false;
    private boolean inNodeName = false;
    private boolean inNodeId = false;
    private boolean inEndNode = false;

    private VietnamDeliveryArea vietnamDeliveryArea = null;
    /**
     * Starts as an empty list, is replaced at each ls start tag, and is set to null after being
     * handed to the result at the ls end.
     */
    private ArrayList<VietnamDeliveryArea> vietnamDeliveryAreaList = new ArrayList<VietnamDeliveryArea>();

    public XMLVietnamDeliveryAreaRequestParser() {
        super();
        requestResult = new VietnamDeliveryAreaRequestResult();
    }

    @Override
    protected boolean parseStartTag(String eName) {
        boolean startTag = false;

        if (eName.equals("dd")) {
            ok = true;
        } else if (eName.equals("tp")) {
            inListType = true;
        } else if (eName.equals("ls")) {
            inList = true;
            vietnamDeliveryAreaList = new ArrayList<VietnamDeliveryArea>();
        } else if (eName.equals("im")) {
            inItem = true;
            vietnamDeliveryArea = new VietnamDeliveryArea();
        } else if (eName.equals("nm")) {
            inNodeName = true;
        } else if (eName.equals("id")) {
            inNodeId = true;
        } else {
            // The en tag raises its flag, but like any unknown tag it makes the method return
            // false. parseEndTag also returns false for en.
            if (eName.equals("en")) {
                inEndNode = true;
            }
            return startTag;
        }

        startTag = true;
        return startTag;
    }

    @Override
    protected boolean parseEndTag(String eName) {
        boolean endTag = true;
        if (eName.equals("dd")) {
            ok = false;
        } else if (eName.equals("tp")) {
            inListType = false;
        } else if (eName.equals("ls")) {
            ((VietnamDeliveryAreaRequestResult) requestResult)
                    .setVietnamDeliveryAreaList(vietnamDeliveryAreaList);
            vietnamDeliveryAreaList = null;
            inList = false;
        } else if (eName.equals("im")) {

            inItem = false;
            // The item is kept only if its end-node value is not -1 and its id and name are not
            // empty strings. For example, an item whose id is "" is dropped.
            if (vietnamDeliveryArea != null && vietnamDeliveryArea.getEndNode() != -1
                    && !"".equals(vietnamDeliveryArea.getNodeId()) && !"".equals(vietnamDeliveryArea.getNodeName()))
                vietnamDeliveryAreaList.add(vietnamDeliveryArea);

            vietnamDeliveryArea = null;
        } else if (eName.equals("nm")) {
            inNodeName = false;
        } else if (eName.equals("id")) {
            inNodeId = false;
        } else if (eName.equals("en")) {
            inEndNode = false;
            endTag = false;
        } else
            endTag = false;

        return endTag;
    }

    @Override
    protected boolean processOkTag(String chars) {
        boolean success = true;

        // The tp text is checked first, whether or not it falls inside a list.
        if (inListType) {
            ((VietnamDeliveryAreaRequestResult) requestResult).setListType(chars);
        } else if (inList) {
            if (inItem) {
                if (inNodeName)
                    vietnamDeliveryArea.setNodeName(chars);
                else if (inNodeId)
                    vietnamDeliveryArea.setNodeId(chars);
                else if (inEndNode)
                    vietnamDeliveryArea.setEndNode(Integer.valueOf(chars));
            }
        } else
            success = false;
        return success;
    }
}
