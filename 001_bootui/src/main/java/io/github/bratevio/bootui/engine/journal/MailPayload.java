package io.github.bratevio.bootui.engine.journal;

/**
 * Data payload for a mail-send journal event: the outcome of one mail send.
 *
 * @param recipients total recipient count
 * @param attachments number of attachments
 * @param sent whether the message was actually sent
 */
public record MailPayload(int recipients, int attachments, boolean sent) implements RuntimeEventPayload {

    @Override
    public int estimatedBytes() {
        // A fixed estimate: the record holds two ints and a boolean, with no strings to count.
        return 16;
    }
}
