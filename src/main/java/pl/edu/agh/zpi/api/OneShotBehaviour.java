/*
 * Declares a Behaviour subtype that adds no members of its own.
 */
package pl.edu.agh.zpi.api;

public abstract class OneShotBehaviour extends Behaviour {
}
