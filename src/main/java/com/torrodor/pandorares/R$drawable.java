/*
 * Holds int constants demo01 to demo07 and demo200 to demo208, whose values run consecutively in
 * declaration order, one higher per name. The private constructor means the class is never
 * instantiated; the constants are read statically.
 */
package com.torrodor.pandorares;

public final class R$drawable {
    private R$drawable() {
    }

    public static final int demo01 = 2131165711;
    public static final int demo02 = 2131165712;
    public static final int demo03 = 2131165713;
    public static final int demo04 = 2131165714;
    public static final int demo05 = 2131165715;
    public static final int demo06 = 2131165716;
    public static final int demo07 = 2131165717;
    public static final int demo200 = 2131165718;
    public static final int demo201 = 2131165719;
    public static final int demo202 = 2131165720;
    public static final int demo203 = 2131165721;
    public static final int demo204 = 2131165722;
    public static final int demo205 = 2131165723;
    public static final int demo206 = 2131165724;
    public static final int demo207 = 2131165725;
    public static final int demo208 = 2131165726;
}
