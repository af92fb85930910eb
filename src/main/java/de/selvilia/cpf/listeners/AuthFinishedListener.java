/*
 * Receives the outcome of a Dropbox sign-in: success, or the exception that ended it.
 */
package de.selvilia.cpf.listeners;

public interface AuthFinishedListener {
	void authFinishedSuccessful();

	void authFinishedWithError(Exception e);
}
