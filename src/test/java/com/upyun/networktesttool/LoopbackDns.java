/*
 * Serves DNS answers to tests without touching the network. A daemon thread answers each UDP query
 * that arrives on a free loopback port, taking its answers from the records list. resolver()
 * returns a dnsjava resolver aimed at that port. Tests may add records while it is serving, and
 * close() ends the serving loop.
 */
package com.upyun.networktesttool;

import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A DNS responder on a loopback UDP port for the tests: answers from its records, else NXDOMAIN. */
class LoopbackDns {
    /**
     * Read by the serving thread while a test adds to it, which is why it is copy-on-write.
     */
    final List<Record> records = new CopyOnWriteArrayList<>();
    private final DatagramSocket socket;

    LoopbackDns() throws IOException {
        // Port 0 lets the system pick a free port, which resolver() reads back.
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve);
        // It is a daemon thread, so a test that never calls close doesn't keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    SimpleResolver resolver() throws IOException {
        SimpleResolver resolver = new SimpleResolver(InetAddress.getLoopbackAddress());
        resolver.setPort(socket.getLocalPort());
        return resolver;
    }

    void close() {
        socket.close();
    }

    private void serve() {
        // 512 bytes is the classic size limit for a DNS message over UDP; any longer datagram is
        // cut off.
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                // Only the received bytes are parsed, not whatever an earlier, longer packet left
                // in the reused buffer.
                Message query = new Message(java.util.Arrays.copyOf(buf, packet.getLength()));
                Record question = query.getQuestion();
                // The reply reuses the query's ID so the resolver can match it to its question.
                Message answer = new Message(query.getHeader().getID());
                answer.getHeader().setFlag(Flags.QR);
                answer.getHeader().setFlag(Flags.RD);
                answer.getHeader().setFlag(Flags.RA);
                answer.addRecord(question, Section.QUESTION);
                // The answer is NXDOMAIN unless a record has the question's name. A name that
                // matches with no fitting type gives NOERROR with an empty answer section.
                answer.getHeader().setRcode(Rcode.NXDOMAIN);
                for (Record record : records) {
                    if (record.getName().equals(question.getName())) {
                        answer.getHeader().setRcode(Rcode.NOERROR);
                        // A CNAME is returned for any query type. The target's own address is
                        // returned only when that target name is asked for itself.
                        if (record.getType() == question.getType() || record.getType() == Type.CNAME) {
                            answer.addRecord(record, Section.ANSWER);
                        }
                    }
                }
                byte[] out = answer.toWire();
                socket.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a packet that is no DNS query
            }
        }
    }
}
