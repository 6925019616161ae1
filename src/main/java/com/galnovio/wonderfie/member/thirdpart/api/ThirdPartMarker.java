/*
 * An empty public class with no fields or methods.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

public class ThirdPartMarker {

}
