/*
 * Empty class with no fields, so only its type identifies an instance.
 */
package allcloud.events

class OnFileStructureChange
