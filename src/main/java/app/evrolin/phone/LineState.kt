/*
 * Four states the line can be in: off, connecting, ready, failed.
 */
package app.evrolin.phone

enum class LineState { OFF, CONNECTING, READY, FAILED }
