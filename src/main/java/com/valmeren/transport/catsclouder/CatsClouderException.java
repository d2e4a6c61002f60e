/*
 * An exception type for this transport that adds no members to BusException.
 */
package com.valmeren.transport.catsclouder;

import com.valmeren.exception.BusException;

public class CatsClouderException extends BusException {
}
