package com.telvinor.android.data;

import java.io.Serializable;

/**
 * A node of the Vietnamese city/district tree. endNode is 0 for a city and 1 for a district (-1
 * marks an item the service left out); listType is the list the node belongs to ("5" cities, "22"
 * districts).
 */
public class VietnamDeliveryArea implements Serializable {

	private static final long serialVersionUID = 3070556389157206824L;

	private String nodeName = null;
	private String nodeId = null;
	private int endNode = 0;
	private String listType = null;

	public VietnamDeliveryArea() {
	}

	public VietnamDeliveryArea(String nodeName, String nodeId, int endNode, String listType) {
		this.nodeName = nodeName;
		this.nodeId = nodeId;
		this.endNode = endNode;
		this.listType = listType;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public int getEndNode() {
		return endNode;
	}

	public void setEndNode(Integer endNode) {
		this.endNode = endNode;
	}
}
