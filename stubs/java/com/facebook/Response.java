// Stand-in for Facebook SDK 3's Response: the app reads nothing from it, so it carries nothing.
package com.facebook;

public class Response {
}
