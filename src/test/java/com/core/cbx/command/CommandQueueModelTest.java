/*
 * Checks that CommandQueueModel turns a Command into XML and back without loss, and that reading
 * refuses input that does not fit its expected shape. The round-trip test fills scalar fields, an
 * inner DocTransaction, a Properties map and a payload list, then compares each field it reads
 * back. The refusal test feeds several malformed documents and expects a DataException for each
 * one.
 */
package com.core.cbx.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.core.cbx.command.entity.Command;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.exception.DataException;

import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

public class CommandQueueModelTest {

    @Test
    public void writesAndReadsBackTheCommandXml() throws Exception {
        Command command = new Command();
        command.setId("c1");
        command.setCommandType("EMAILNOTIFICATION");
        command.setPriority(3);
        // The reference holds the XML special characters <, & and a double quote, so reading it
        // back unchanged shows that the writer escapes them.
        command.setReference("a<b & \"c\"");
        // Fraction digits are given so that the comparison below also covers the sub-second part,
        // to whatever precision DateTime keeps.
        command.setIssuedOn(new DateTime("2024-05-06 07:08:09.123456789"));
        // DocTransaction is an inner class, so it has to be created through the command instance.
        Command.DocTransaction docTransaction = command.new DocTransaction();
        docTransaction.setDirection("out");
        command.setDocTransaction(docTransaction);
        Properties properties = new Properties();
        properties.put("key", "value");
        command.setProperties(properties);
        // The second payload contains the sequence that closes an XML CDATA section, so it must
        // survive the round trip as text.
        command.setPayloads(Arrays.asList("n1", "x]]>y"));

        Command read = CommandQueueModel.fromCommandXml(CommandQueueModel.toCommandXml(command));
        assertEquals("EMAILNOTIFICATION", read.getCommandType());
        assertEquals(Integer.valueOf(3), read.getPriority());
        assertEquals("a<b & \"c\"", read.getReference());
        assertEquals(command.getIssuedOn(), read.getIssuedOn());
        assertEquals("out", read.getDocTransaction().getDirection());
        assertEquals("value", read.getProperties().getProperty("key"));
        assertEquals(Arrays.asList("n1", "x]]>y"), read.getPayloads());
    }

    @Test
    public void refusesXmlOutsideTheSchema() {
        // Each input must raise DataException. fail(xml) names the input that was wrongly
        // accepted.
        for (String xml : new String[] {"", "<command><id>1</id></command>",
                "<!DOCTYPE command><command/>"}) {
            try {
                CommandQueueModel.fromCommandXml(xml);
                fail(xml);
            } catch (DataException expected) {
                // empty, missing elements, or a DOCTYPE
            }
        }
    }
}
