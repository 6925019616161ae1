package com.galnovio.wonderfiebasic;

// Attribute resource id arrays.
public final class AttrIds {

    /**
     * Public static final arrays can still have their elements overwritten, and every user shares
     * the same contents.
     */
    public static final int[] autofitTextView = new int[]{
            2130903251,
            2130903268,
            2130903295
    };
    public static final int[] sevenAttrIds = new int[]{
            2130903170,
            2130903171,
            2130903172,
            2130903173,
            2130903174,
            2130903175,
            2130903275
    };
    /**
     * Holds the same ids in the same order as sevenAttrIds.
     */
    public static final int[] sevenAttrIdsCopy = new int[]{
            2130903170,
            2130903171,
            2130903172,
            2130903173,
            2130903174,
            2130903175,
            2130903275
    };
    public static final int[] fourAttrIds = new int[]{
            2130903143,
            2130903144,
            2130903145,
            2130903146
    };
    /**
     * The bubble views' attributes: colour, arrow end x, arrow height, arrow x, arrow start x, arrow
     * width (BubbleLayout and BubbleLinearLayout read them by these indices).
     */
    public static final int[] bubbleLayoutAttrs = R.styleable.BubbleLayout;
    public static final int[] bubbleLinearLayoutAttrs = R.styleable.BubbleLinearLayout;
}
