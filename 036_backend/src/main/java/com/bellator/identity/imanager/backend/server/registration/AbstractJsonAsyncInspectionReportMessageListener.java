/*
 * Writes a report message, together with its node, as JSON to a stream using a Gson instance built
 * on first use. The Gson writes Date as epoch milliseconds, CidrBlock as its string form and
 * InetAddress as its address text, and it reads each back from those forms, treating JSON null as
 * null. toJson wraps the stream in a buffer and a writer, writes, then closes; closing the writer
 * also closes the caller's stream.
 */
package com.bellator.identity.imanager.backend.server.registration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.bellator.common.net.CidrBlock;
import com.bellator.identity.common.data.Node;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.Date;

import org.apache.commons.compress.utils.IOUtils;

public abstract class AbstractJsonAsyncInspectionReportMessageListener
    extends AbstractAsyncInspectionReportMessageListener {

    /**
     * Built on the first getGson call and reused afterwards.
     */
    private Gson gson;

    protected void toJson(final Node node,
                          final AbstractMessage message,
                          final OutputStream os) throws IOException {

        BufferedOutputStream bos = null;
        OutputStreamWriter osw = null;

        try {
            // Reuses the caller's buffer if there is one, so the data is not buffered twice.
            bos = (os instanceof BufferedOutputStream) ?
                (BufferedOutputStream) os : new BufferedOutputStream(os);
            // No charset is given, so the platform default encoding applies.
            osw = new OutputStreamWriter(bos);
            try {
                // The message is wrapped with its node so one JSON object carries both.
                getGson().toJson(
                    new NodeIncludingInspectionReportMessage(
                        (InspectionReportMessage) message, node) , osw
                );
                // Flushes and closes inside the try, then clears osw so the finally block doesn't
                // close it again; if any step throws, the finally block closes it quietly.
                osw.flush();
                osw.close();
                osw = null;
            } catch (final RuntimeException e) {
                // Runtime failures are logged, the lost report is recorded through logMessage, and
                // the exception is rethrown; an IOException skips this and goes straight to the
                // caller.
                getLog().error("JSON conversion failed", e);
                logMessage("Fatal error saving report for machine " +
                    node.getName() + ", report lost: " + e.getLocalizedMessage(), 0, 0);
                throw e;
            }
        } finally {
            // closeQuietly swallows close errors so they cannot mask the exception already in
            // flight.
            if (osw != null) {
                IOUtils.closeQuietly(osw);
            }
            // Releases the stream when the writer was never created; an error from closing twice
            // is ignored.
            if (bos != null) {
                IOUtils.closeQuietly(bos);
            }
        }
    }

    /**
     * Synchronized so concurrent first callers build only one instance, which is then shared.
     */
    protected synchronized Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                .registerTypeAdapter(
                    Date.class,
                    new TypeAdapter<Date>() {
                        // Example: a Date 1500 ms after the epoch is written as the number 1500,
                        // and read back through nextLong.
                        public void write(final JsonWriter out, final Date value)
                            throws IOException {
                            if (value != null) {
                                out.value(value.getTime());
                            } else {
                                out.nullValue();
                            }
                        }

                        public Date read(final JsonReader in) throws IOException {
                            Date date = null;
                            // A null token must still be consumed with nextNull so the reader
                            // moves past it.
                            if (in.peek() != JsonToken.NULL) {
                                date = new Date(in.nextLong());
                            } else {
                                in.nextNull();
                            }
                            return date;
                        }
                    }
                )
                .registerTypeAdapter(
                    CidrBlock.class,
                    new TypeAdapter<CidrBlock>() {
                        public CidrBlock read(final JsonReader in) throws IOException {
                            CidrBlock cidrBlock = null;
                            if (in.peek() != JsonToken.NULL) {
                                // Parsing the string is left entirely to the CidrBlock
                                // constructor.
                                cidrBlock = new CidrBlock(
                                    in.nextString());
                            } else {
                                in.nextNull();
                            }

                            return cidrBlock;
                        }

                        public void write(final JsonWriter out, final CidrBlock value)
                            throws IOException {
                            if (value != null) {
                                out.value(value.toString());
                            } else {
                                out.nullValue();
                            }
                        }
                    }
                )
                .registerTypeAdapter(
                    InetAddress.class,
                    new TypeAdapter<InetAddress>() {
                        public InetAddress read(final JsonReader in) throws IOException {
                            InetAddress inetAddress = null;
                            if (in.peek() != JsonToken.NULL) {
                                // getByName parses a literal IP address without a lookup, but a
                                // host name string would be resolved.
                                inetAddress = InetAddress.getByName(
                                    in.nextString());
                            } else {
                                in.nextNull();
                            }

                            return inetAddress;
                        }

                        public void write(final JsonWriter out, final InetAddress value)
                            throws IOException {
                            if (value != null) {
                                // Writes the numeric address rather than a host name, so reading
                                // it back needs no name lookup.
                                out.value(value.getHostAddress());
                            } else {
                                out.nullValue();
                            }
                        }
                    }
                )

                .create();
        }

        return gson;
    }
}
