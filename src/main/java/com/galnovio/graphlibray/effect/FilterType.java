/*
 * Filter codes for native code: applyFilter sends ordinal(), so the order of constants matters,
 * and Original (ordinal 0) is also what a null filterType becomes.
 */
package com.galnovio.graphlibray.effect;

public enum FilterType {
    Original, // 原片。
    Skin, // 美肤。
    Whiten, // 美白。
    Sepia, // 复古。
    BlackWhite,
    Sofina,
    Natural,
    Vintage,
    Film,
    Sketch, // 素描。
    Highlight,
    LOMO,
    GradientLomo, // 渐变LOMO。
    F1977,
    Hudson,
    Walden,
    Earlybird,
    Amaro,
    Inkwell,
    LordKelvin,
    Lightleaks
}
