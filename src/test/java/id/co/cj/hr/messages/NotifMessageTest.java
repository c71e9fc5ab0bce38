/*
 * Parses notification replies with NotifMessage: a numeric notification_detail_id of 12 reads back
 * as the text "12", and an empty img_url stays empty.
 */
package id.co.cj.hr.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NotifMessageTest {

    @Test
    public void parsesTheItemsAndTheErrorFlag() {
        NotifMessage message = new NotifMessage().parseJsonToObject("{\"error\":false,\"data\":["
                + "{\"notification_detail_id\":12,\"title\":\"Payslip\",\"description\":\"Ready\",\"url\":\"https://hr/p\",\"img_url\":\"\"}]}");
        assertFalse(message.isError());
        NotifMessage.Data item = message.getData().get(0);
        assertEquals("12", item.getNotification_detail_id());
        assertEquals("Payslip", item.getTitle());
        assertEquals("Ready", item.getDescription());
        assertEquals("https://hr/p", item.getUrl());
        assertEquals("", item.getImg_url());

        // An error reply with no data array yields an empty list, not null, so getData() can be
        // iterated without a null check.
        NotifMessage error = new NotifMessage().parseJsonToObject("{\"error\":true,\"message\":\"employee_id is required\"}");
        assertTrue(error.isError());
        assertTrue(error.getData().isEmpty());
    }
}
