/*
 * Reads one TCP connection's byte stream and splits it into packets, each a 12-byte header
 * followed by a payload whose length the header gives. Per-connection state sits in the
 * ConnectedClientInfo held by a TcpSocketClient: the status (HEADER or DATA), the partial header
 * bytes, and the payload collected so far as hex text. Packets whose command has upper byte 1 are
 * streamed into a temporary file through writeFile, openfile and closeFile, which share the
 * output, recvCount and tempFilePath fields. Other payloads are kept as hex. Each finished packet
 * is serialized with toJSON and handed to the UnizonDataHandler.
 */
package com.obterel.vk6000.Utils.Unizon;

import android.util.Log;

import com.obterel.vk6000.MainApplication;
import com.obterel.vk6000.Utils.Unizon.TCP.CommandParser;
import com.obterel.vk6000.Utils.Unizon.TCP.ConnectedClientInfo;
import com.obterel.vk6000.Utils.Unizon.TCP.PacketStatus;
import com.obterel.vk6000.Utils.Unizon.TCP.TcpSocketClient;
import com.obterel.vk6000.Utils.Unizon.TCP.UnizonDataHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;

/**
 * Runnable for one accepted socket; run loops until the socket closes, and all fields are
 * per-connection state used only by that loop and its helper methods.
 */
class ClientHandler implements Runnable {

    private Socket socket;
    String tempFilePath;
    /**
     * Bytes written so far to the current temp file; compared with the header's data length to
     * decide when the file is complete, and reset to 0 whenever the file is closed.
     */
    int recvCount = 0;
    /**
     * Open stream to the current temp file; null means no file is open, so the next writeFile call
     * opens one.
     */
    FileOutputStream output = null;
    UnizonDataHandler dataHandler = new UnizonDataHandler();
    /**
     * Fixed id passed with every packet to dataHandler.onData.
     */
    int socketId = 1;
    String TASK_NAME = "ClientHandler";

    public ClientHandler(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        ConnectedClientInfo clientInfo = new ConnectedClientInfo(socket.getLocalAddress().toString(), null, 0, 0, 1, 0);

        String rootPath = MainApplication.getContext().getExternalFilesDir(null) + File.separator + "Unizon";
        TcpSocketClient clientSocket = new TcpSocketClient(rootPath, clientInfo);

        // Besides read data, the start of this buffer holds leftover bytes of the next packet
        // whenever pending is above zero.
        byte[] buffer = new byte[8192];
        int bufferCount;
        // bytes of the next packet that came in the same read as the end of the last one
        int pending = 0;



        BufferedInputStream reader = null;
        try {
            reader = new BufferedInputStream(socket.getInputStream());
            while (!socket.isClosed()) {

                // When pending bytes were moved to the front of buffer, they are processed as if
                // just read, with no read call; otherwise read blocks and returns -1 at end of
                // stream.
                bufferCount = pending > 0 ? pending : reader.read(buffer);
                pending = 0;

                if (bufferCount > 0) {
                    // handle the header
                    if (clientSocket.getClientInfo().getStatus() == PacketStatus.HEADER.ordinal()) {
                        // copy the received data to the header buffer
                        byte[] eachBuffer = Arrays.copyOfRange(buffer, 0, bufferCount);

                        // A header can arrive split over several reads, so bytes are collected
                        // until at least 12 are present.
                        clientSocket.getClientInfo().appendHeaderBuffer(eachBuffer);
                        // a header split over several reads is taken from all of its bytes so far
                        eachBuffer = clientSocket.getClientInfo().getHeaderBuffer();
                        // From here bufferCount counts the collected header bytes plus anything
                        // after them, not the last read.
                        bufferCount = eachBuffer.length;

                        // the header is 12 bytes long
                        if (bufferCount >= 12) {
                            boolean isParse = CommandParser.parseHeader(clientSocket.getClientInfo());
                            // The header buffer is cleared whatever the parse result, so the same
                            // bytes are never parsed twice.
                            clientSocket.getClientInfo().clearHeaderBuffer();

                            // a negative length (top bit set) is no packet that the bytes after it could end
                            if (isParse && clientSocket.getClientInfo().getDataLen() >= 0) {
                                // Bytes past the first 12 are the start of the payload.
                                if (bufferCount > 12) {
                                    Log.d(TASK_NAME,
                                            "bufferCount == HEADER_LEN + clientInfo.getDataLen()");
                                    eachBuffer = Arrays.copyOfRange(eachBuffer, 12,
                                            bufferCount);

                                    if (bufferCount >= 12 + clientSocket
                                            .getClientInfo().getDataLen()) {
                                        // Whole payload present, so the extra bytes belong to the
                                        // next packet. E.g. 30 collected bytes and data length 10:
                                        // eachBuffer holds 18, pending = 30 - 12 - 10 = 8, the
                                        // last 8 go to the front of buffer and eachBuffer is cut
                                        // to 10. Status stays HEADER, so the next loop parses them
                                        // as a new header.
                                        pending = bufferCount - 12 - clientSocket.getClientInfo().getDataLen();
                                        System.arraycopy(eachBuffer, eachBuffer.length - pending, buffer, 0, pending);
                                        eachBuffer = Arrays.copyOf(eachBuffer, eachBuffer.length - pending);

                                        // operation 1 (upper byte of the command) is written to a temp file
                                        if (clientSocket.getClientInfo().getCmd() / 256
                                                == 1) {
                                            Log.d(TASK_NAME, "write file");
                                             // writeFile returns true only once recvCount reaches
                                             // the data length, so the packet is emitted only for
                                             // a complete file.
                                             if (writeFile(eachBuffer, eachBuffer.length, clientSocket)) {
                                                 Log.d(TASK_NAME,
                                                         "(114)Client info:" + clientSocket
                                                                 .getClientInfo().toJSON());
                                                 dataHandler.onData(socketId, clientSocket.getClientInfo().toJSON().getBytes(), socket);
                                                 clientSocket.getClientInfo().clearRemainedBuffer();
                                             }
                                        } else {
                                            // Payloads of other commands travel as hex text in the
                                            // remained buffer, serialized into the JSON, and
                                            // cleared afterwards so the next packet starts empty.
                                            String eachBuf = CommandParser.bytesToHex(eachBuffer);
                                            clientSocket.getClientInfo().appendRemainedBuffer(eachBuf);
                                            Log.d(TASK_NAME, "(93)Client info:" + clientSocket.getClientInfo().toJSON());
                                            dataHandler.onData(socketId, clientSocket.getClientInfo().toJSON().getBytes(), socket);
                                            clientSocket.getClientInfo().clearRemainedBuffer();
                                        }
                                    } else {
                                        // Only part of the payload came in, so DATA status sends
                                        // the following reads to the data-only branch.
                                        clientSocket.getClientInfo()
                                                .setStatus(PacketStatus.DATA.ordinal());


                                        if (clientSocket.getClientInfo().getCmd() / 256
                                                == 1) {
                                            // True here only if this first chunk already brings
                                            // recvCount up to the data length; otherwise the
                                            // data-only branch finishes the file.
                                            if (writeFile(eachBuffer, eachBuffer.length, clientSocket)) {
                                                Log.d(TASK_NAME, "(114)Client info:" + clientSocket
                                                        .getClientInfo().toJSON());
                                                dataHandler.onData(socketId, clientSocket.getClientInfo().toJSON().getBytes(), socket);
                                                clientSocket.getClientInfo().clearRemainedBuffer();
                                            }
                                        } else {
                                            // The hex of the first part is kept; the packet is
                                            // emitted later, when the hex length reaches twice the
                                            // data length.
                                            String eachBuf = CommandParser.bytesToHex(eachBuffer);
                                            clientSocket.getClientInfo().appendRemainedBuffer(eachBuf);
                                            Log.d(TASK_NAME, "(105)Client info:" + clientSocket.getClientInfo().toJSON());
                                        }
                                    }


                                } else if (bufferCount == 12) {
                                    Log.d(TASK_NAME,
                                            "bufferCount == HEADER_LEN, datalen:"
                                                    + clientSocket.getClientInfo().getDataLen());
                                    // A header with no payload is complete at once, so it is
                                    // emitted without entering DATA status.
                                    if (clientSocket.getClientInfo().getDataLen() > 0) {
                                        clientSocket.getClientInfo()
                                                .setStatus(PacketStatus.DATA.ordinal());
                                    } else {
                                        dataHandler.onData(socketId, clientSocket.getClientInfo().toJSON().getBytes(), socket);
                                        clientSocket.getClientInfo().clearRemainedBuffer();
                                    }
                                }
                            } else {
                                // parse error
                                clientSocket.getClientInfo().clearRemainedBuffer();
                            }
                        }
                    } else {
                        // DATA status: the header is already parsed, and each read continues its
                        // payload.
                        Log.d(TASK_NAME, "*********** Data only ***************");
                        // Upper byte of the command by integer division, e.g. cmd 261 gives 261 /
                        // 256 = 1, so the file path is taken.
                        int operationCode =
                                clientSocket.getClientInfo().getCmd() / 256;

                        if (operationCode == 1) {
                            // The whole read goes to the file; the packet is emitted and status
                            // returns to HEADER only when writeFile reports the file complete.
                            if (writeFile(buffer, bufferCount, clientSocket)) {
                                clientSocket.getClientInfo().setStatus(PacketStatus.HEADER.ordinal());
                                Log.d(TASK_NAME, "(157)Client info:" + clientSocket
                                        .getClientInfo().toJSON());
                                dataHandler.onData(socketId, clientSocket.getClientInfo().toJSON().getBytes(), socket);
                                clientSocket.getClientInfo().clearRemainedBuffer();

                            }
                        } else {
                            // Payload bytes still needed, found from the hex length at two
                            // characters per byte. E.g. data length 100 with 120 hex characters
                            // stored gives 100 - 60 = 40.
                            int missing = clientSocket.getClientInfo().getDataLen() - clientSocket.getClientInfo().getRemainedBuffer().length() / 2;
                            // Only bytes up to the end of the payload are taken; with 40 missing
                            // and 50 read, 40 are copied.
                            byte[] eachData = Arrays.copyOfRange(buffer, 0, Math.min(bufferCount, missing));
                            if (bufferCount > missing) {
                                pending = bufferCount - missing;
                                // Bytes past the payload move to the front of the same array for
                                // the next loop; System.arraycopy copies overlapping ranges
                                // correctly. In the example, 10 bytes move and pending is 10.
                                System.arraycopy(buffer, missing, buffer, 0, pending);
                            }
                            String eachBuf = CommandParser.bytesToHex(eachData);
                            clientSocket.getClientInfo().appendRemainedBuffer(eachBuf);

                            Log.d(TASK_NAME,
                                    "Length compare:" + clientSocket.getClientInfo()
                                            .getRemainedBuffer().length() + ", " + clientSocket
                                            .getClientInfo().getDataLen());

                            // the buffer holds two hex characters per byte
                            if (clientSocket.getClientInfo().getRemainedBuffer().length()
                                    == (clientSocket.getClientInfo().getDataLen() * 2)) {
                                Log.d(TASK_NAME,
                                        "(155)Client info:" + clientSocket.getClientInfo().toJSON());
                                // Payload complete: emit it, then go back to expecting a header
                                // with an empty hex buffer.
                                dataHandler.onData(socketId, clientSocket.getClientInfo().toJSON().getBytes(), socket);
                                Log.d(TASK_NAME, "expect next header");
                                clientSocket.getClientInfo()
                                        .setStatus(PacketStatus.HEADER.ordinal());
                                clientSocket.getClientInfo().clearRemainedBuffer();
                            }

                        }
                        Log.d(TASK_NAME, "operationCode:" + operationCode);
                    }
                }
                else if (bufferCount == -1) {
                    // Read returned -1, the peer closed its side.
                    Log.d(TASK_NAME, "clientSocket.close()");
                    // Closing the socket makes the while condition false, so the loop ends after
                    // this pass.
                    socket.close();

                    // an incomplete transfer leaves a partial temp file behind, remove it
                    if (recvCount != clientSocket.getClientInfo().getDataLen()) {
                        recvCount = 0;
                        // The stream is closed before deleting, so the file is not left open.
                        closeFile(clientSocket);
                        Log.e("VK", clientSocket.toString());
                        // Building and deleting the file are wrapped, so any exception is only
                        // logged and cleanup continues.
                        try {
                            File tempfile = new File(clientSocket.getClientInfo().getTempFilePath());
                            Log.e("VK", tempfile.toString());
                            if (tempfile.exists()) {
                                tempfile.delete();
                            }
                        } catch (Exception ex) {
                            Log.e("ClientHandler", "delete file failed");
                        }
                    }
                }

            }
        } catch (IOException IOe) {
            // A read failure ends the loop; the finally block still releases the stream and
            // socket.
            Log.d(TASK_NAME, "--- IOException");
            IOe.printStackTrace();
        } finally {
            // handle the connection
            try {
                // Runs on normal exit and on IOException alike, closing the stream and socket only
                // if still open.
                if (reader != null) {
                    reader.close();
                }
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
                if (socket != null) {
                    socket = null;
                }
            } catch (IOException IOe) {
                IOe.printStackTrace();
            }
        }
    }

    /**
     * Opens the temp file for appending and records its path in the client info; returns false if
     * the file cannot be created or opened, leaving output unchanged.
     */
    private boolean openfile(TcpSocketClient clientSocket) {

        Log.d(TASK_NAME, "clientSocket.getTempFolderPath(), " + clientSocket.getTempFolderPath());
        // A new name is made only when no bytes have been counted yet; otherwise the earlier path
        // is kept so writing continues in the same file.
        if (recvCount == 0) {
            tempFilePath = clientSocket.getTempFolderPath() + File.separator
                    + UUID.randomUUID().toString().substring(0, 8);
        }

        // The path is stored in the client info, so the end-of-stream cleanup in run can find and
        // delete a partial file.
        clientSocket.getClientInfo().setTempFilePath(tempFilePath);
        File tempfile = new File(tempFilePath);
        boolean fileExisted = true;

        if (!tempfile.exists()) {
            //The temporary file does not exist.
            //create folder
            File fileFolder = new File(tempfile.getParent());
            // Parent folders are made first, so createNewFile has a folder to create the file in.
            fileFolder.mkdirs();

            try {
                tempfile.createNewFile();
            } catch (IOException IOe) {
                IOe.printStackTrace();
                fileExisted = false;
            }
        }

        Log.d(TASK_NAME, "tempFile.getAbsolutePath(): " + tempfile.getAbsolutePath());

        if (fileExisted) {
            try {
                // Append mode, so opening an existing path adds to it rather than truncating it.
                output = new FileOutputStream(tempfile, true);
            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
                fileExisted = false;
                return fileExisted;
            }
        }

        return fileExisted;
    }

    /**
     * Ends a file transfer: closes the stream, returns the status to HEADER and resets recvCount;
     * returns false only if close throws, in which case status and recvCount are left unchanged.
     */
    private boolean closeFile(TcpSocketClient clientSocket) {
        boolean isClosed = false;
        try {
            if (output != null) {
                output.close();
                // Nulling output makes the next writeFile call open a fresh file.
                output = null;
            }
            Log.d(TASK_NAME, "--- onData, read file complete");
            clientSocket.getClientInfo().setStatus(PacketStatus.HEADER.ordinal());

            Log.d(TASK_NAME, "(240)Client info:" + clientSocket.getClientInfo().toJSON());

            recvCount = 0;
            isClosed = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return isClosed;
    }

    /**
     * Appends the first bufferCount bytes to the temp file, opening it first if needed, and
     * returns true only when this write completes the payload and the file has been closed. E.g.
     * data length 20000 and chunks of 8192, 8192 and 3616 give recvCount 8192 (false), 16384
     * (false), then 20000 (true).
     */
    private boolean writeFile(byte [] buffer, int bufferCount, TcpSocketClient clientSocket) throws IOException {


        Log.e(TASK_NAME, String.valueOf(output == null));

        if (output == null) {
            Log.e(TASK_NAME, "Open file to write");
            if (!openfile(clientSocket))
            {
                Log.e(TASK_NAME, "Open file failed.");
                return false;
            }
        }

        boolean close_file = false;

        try {
            // Only the first bufferCount bytes are valid, the rest of the buffer holds old data.
            byte[] eachBuffer = Arrays.copyOfRange(buffer, 0, bufferCount);
            output.write(eachBuffer);
            recvCount += bufferCount;

        } catch (IOException e) {
            Log.d(TASK_NAME, "--- Write IOException");
            e.printStackTrace();

            // Exception occurred, close the file
            closeFile(clientSocket);
            return false;
        }

        // Greater-or-equal also counts a write that passes the data length as complete.
        if (recvCount >= clientSocket.getClientInfo().getDataLen()) {
            close_file = true;
        }

        if (close_file) {
            recvCount = 0;
            closeFile(clientSocket);
            return true;
        } else
            return false;
    }
}
