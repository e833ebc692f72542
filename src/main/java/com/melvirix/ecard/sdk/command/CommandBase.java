/*
 * Empty base class; BleModeSender extends it and inherits nothing from it.
 */
package com.melvirix.ecard.sdk.command;

public class CommandBase {
}
