/*
 * Holds one decoded transmitter reply: its command id, command letter and state.
 * IrTransmitter.awaitReply builds it from a "ST…EN" payload and compares it with the values it
 * expects. equals, hashCode and toString cover all three fields.
 */
package app.stream;

public final class Reply {

    /**
     * Comes from one unsigned byte, so its range is 0..255.
     */
    public final int commandId;
    /**
     * Built from one unsigned byte, so it is always a char in 0..255.
     */
    public final char command;
    /**
     * Taken from the third-from-last payload byte, in the range 0..255.
     */
    public final int state;

    public Reply(int commandId, char command, int state) {
        this.commandId = commandId;
        this.command = command;
        this.state = state;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Reply)) {
            return false;
        } else {
            Reply rhs = (Reply) other;
            if (this.commandId != rhs.commandId) {
                return false;
            } else if (this.command != rhs.command) {
                return false;
            } else if (this.state != rhs.state) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public final int hashCode() {
        // Combines the three fields in declaration order with the multiplier 31, matching equals.
        int result = Integer.hashCode(this.commandId);
        result = (result * 31) + Character.hashCode(this.command);
        result = (result * 31) + Integer.hashCode(this.state);
        return result;
    }

    @Override
    public final String toString() {
        String commandId = Integer.toString(this.commandId);
        String command = String.valueOf(this.command);
        String state = Integer.toString(this.state);
        return "Reply(commandId=" + commandId + ", command=" + command + ", state=" + state + ")";
    }

}
