/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.valmeren.web.soap;

 class Session$1 {}
