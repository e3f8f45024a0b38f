/*
 * Plain Exception subclass that only passes its message to the base class.
 */
package ai.milera.sdk.gi.exceptions

class GIInvalidInputException(message: String) : Exception(message){
}
