/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.valmeren.soap;

class ProcessorRequests$1 {}
