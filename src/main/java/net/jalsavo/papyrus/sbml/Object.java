/*
 * Holds one object placed on a page: its type string, rect, node and props, as returned by
 * Page.getObjects. The constructor sets each field once without copying or checking it.
 */
package net.jalsavo.papyrus.sbml;

public class Object {

    private final String mType;
    private final Rect mRect;
    private final Node mNode;
    private final PropMap mProps;

    public Node getNode() {
        return mNode;
    }

    public PropMap getProps() {
        return mProps;
    }

    public Rect getRect() {
        return mRect;
    }

    public String getType() {
        return mType;
    }

    public Object(String type, Rect rect, Node node, PropMap props) {
        mType = type;
        mRect = rect;
        mNode = node;
        mProps = props;
    }
}
