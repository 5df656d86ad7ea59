/*
 * Lists the four admission decisions: prepare service, wait for service, accept now, reject.
 */
package app.foreground;

public enum StartAdmission{PREPARE_SERVICE,WAIT_FOR_SERVICE,ACCEPT_NOW,REJECT}
