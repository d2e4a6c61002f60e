/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.valmeren.directory;

class Cache$1 {}
