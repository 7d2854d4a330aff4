/*
 * Six phases a call can be in, held in ActiveCall.phase.
 */
package app.evrolin.phone

enum class CallPhase { INCOMING, DIALING, RINGING, ACTIVE, HELD, ENDED }
