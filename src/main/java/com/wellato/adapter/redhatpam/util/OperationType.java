/*
 * Lists the request kinds that the HTTP helper switches on when it builds backend calls.
 */
package com.wellato.adapter.redhatpam.util;

public enum OperationType {
	GET,
	POST,
	DELETE,
	PUT,
	PATCH,
	HEADER,
	OPTIONS,
	LOGIN
}
