package com.valmeren.tools.admin.cmc;

/**
 * Where a component sits in an AnchorLayout. Each edge (top, right, bottom, left) is given with a
 * type: ANCHOR_REL places it at that many thousandths of the container's size, ANCHOR_ABS at that
 * many pixels from the container's own edge, ANCHOR_NONE leaves it to the component's preferred
 * size measured from the opposite edge.
 */
public class AnchorConstraint {

	public static final int ANCHOR_NONE = 0;
	public static final int ANCHOR_REL = 1;
	public static final int ANCHOR_ABS = 2;

	/**
	 * Edge values are thousandths of the container size for ANCHOR_REL and pixels for ANCHOR_ABS;
	 * they are ignored for ANCHOR_NONE.
	 */
	int top, right, bottom, left;
	int topType, rightType, bottomType, leftType;

	/**
	 * The four edge values run top, right, bottom, left, and their four types follow in the same
	 * order.
	 */
	public AnchorConstraint(int top, int right, int bottom, int left, int topType, int rightType, int bottomType,
			int leftType) {
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.left = left;
		this.topType = topType;
		this.rightType = rightType;
		this.bottomType = bottomType;
		this.leftType = leftType;
	}
}
