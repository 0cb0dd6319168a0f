/*
 * Process-wide holder for two FIFO queues of TCPMessage, one for receiving and one for sending,
 * shared by all TCP clients and threads through the singleton. Offer and poll synchronize on the
 * single instance so that producer and consumer threads can share the lists. The static getters
 * and setters expose the lists themselves. Poll returns null when a queue is empty, which the send
 * thread treats as nothing to send.
 */
package com.obterel.vk6000.NetworkModule.TCP;

import java.util.LinkedList;

public class TCPMessageQueue {

    private static TCPMessageQueue ourInstance = new TCPMessageQueue();

    private TCPMessageQueue() {
    }

    private static LinkedList<TCPMessage> receiveQ = new LinkedList<TCPMessage>();

    private static LinkedList<TCPMessage> sendQ = new LinkedList<TCPMessage>();

    public static TCPMessageQueue getInstance() {
        return ourInstance;
    }

    public static LinkedList<TCPMessage> getReceiveQ() {
        return receiveQ;
    }

    public static void setReceiveQ(LinkedList<TCPMessage> receiveQ) {
        TCPMessageQueue.receiveQ = receiveQ;
    }

    public static LinkedList<TCPMessage> getSendQ() {
        return sendQ;
    }

    public static void setSendQ(LinkedList<TCPMessage> sendQ) {
        TCPMessageQueue.sendQ = sendQ;
    }

    public synchronized void offerRecvMsg(TCPMessage message) {
        receiveQ.offer(message);
    }

    public synchronized TCPMessage pollRecvMsg() {
        return receiveQ.poll();
    }

    /**
     * Empties both queues, dropping pending messages for every client.
     */
    public void clearQ() {
        receiveQ.clear();
        sendQ.clear();
    }

    public synchronized void offerSendMsg(TCPMessage message) {
        sendQ.offer(message);
    }

    public synchronized TCPMessage pollSendMsg() {
        return sendQ.poll();
    }

}
