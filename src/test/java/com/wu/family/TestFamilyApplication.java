package com.wu.family;

/**
 * Robolectric's application for the tests (it takes the class named Test + the manifest's application):
 * FamilyApplication itself, with the stand-in server started and the hosts pointed at it before any app code runs.
 */
public class TestFamilyApplication extends FamilyApplication {

	static {
		TestApp.host();
	}
}
