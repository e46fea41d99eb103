/*
 * Empty type used as the parameter of ListCellRenderer's package constructor.
 */
package com.garmin.obn.client.ui;

final class PrivateAccess {
}
