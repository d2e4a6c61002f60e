/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.valmeren.transport.groupmembership.timer;

class TimerEvent$1 {
}
