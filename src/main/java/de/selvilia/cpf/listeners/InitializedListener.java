/*
 * Called on the Swing event thread once the main frame is set up.
 */
package de.selvilia.cpf.listeners;

public interface InitializedListener {
	void initializeFinished();
}
