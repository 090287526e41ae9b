/*
 * Stand-in for the Microsoft Live SDK (not served by any registry): the handle of a download,
 * passed to LiveDownloadOperationListener. The project reads nothing from it.
 */
package com.microsoft.live;

public class LiveDownloadOperation {

	LiveDownloadOperation() {
	}
}
