package com.galnovio.wonderfie.member;

/**
 * Told after a sign-in and a sign-out. MemberSession creates each class named in
 * {@link #triggers} by name (public no-argument constructor).
 */
public interface IMemberTrigger {
	String[] triggers = {"com.galnovio.wonderfie.member.MemberTrigger", "com.galnovio.wonderfie.book.BookTrigger"};

	void loginSuccess();

	void logoutSuccess();
}
