/*
 * Keeps one TCP connection to a queue server, sends each command as a single text line and reads a
 * single line back as the reply. A constructor opens the socket and a UTF-8 buffered writer; the
 * reader chain is built on the first command and reused after that. Each public command builds the
 * same "name=...&opt=...&auth=..." text the HTTP client uses and goes through doAction, which
 * writes, flushes and then blocks for the reply line. Replies are matched to commands only by
 * their order on the one shared connection, so commands must not interleave. After close, commands
 * fail and return "HTTPSQS_ERROR".
 */
package com.calriza.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;

public class TcpClient {

    private String host = "";
    private int port = 1219;
    /**
     * Each constructor either connects or throws, so a built object always holds a socket.
     */
    private Socket socket = null;

    private OutputStream outputStream = null;
    private OutputStreamWriter osw = null;
    private BufferedWriter bw = null;

    /**
     * The input side stays null until the first doAction. That call creates the stream, the reader
     * and the buffered reader once and keeps them for later replies.
     */
    private InputStream inputStream = null;
    private InputStreamReader inputStreamReader = null;
    private BufferedReader bufferedReader = null;

    /**
     * Closes the reader side, then the writer side, then the socket. The fields are not cleared
     * and there is no reconnect, so once this runs any later command fails inside doAction and
     * returns the default error text.
     */
    public void close() {
        //关闭链接
        if (this.socket != null && this.socket.isConnected()) {
            try {
                if (this.bufferedReader != null) {
                    this.bufferedReader.close();
                }
                if (this.inputStream != null) {
                    this.inputStream.close();
                }
                if (this.bw != null) {
                    // bw is closed before outputStream, so text still in its buffer is flushed
                    // while the stream is open.
                    this.bw.close();
                }
                if (this.outputStream != null) {
                    this.outputStream.close();
                }
                if (this.osw != null) {
                    this.osw.close();
                }

                if (this.socket != null) {
                    this.socket.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connects at once and leaves isAuth false, so no command from this client carries auth; host
     * and port are stored first so the failure message can name them.
     */
    public TcpClient(String ip, int port) {
        try {
            this.host = ip;
            this.port = port;
            this.socket = new Socket(this.host, this.port);
            // TCP_NODELAY sends each short command line at once instead of holding it to batch.
            // Keep-alive lets the system notice a dead idle connection.
            this.socket.setTcpNoDelay(true);
            this.socket.setKeepAlive(true);

            this.outputStream = this.socket.getOutputStream();
            // Commands go out as UTF-8, as the server reads them, whatever the platform default.
            this.osw = new OutputStreamWriter(this.outputStream, StandardCharsets.UTF_8);
            this.bw = new BufferedWriter(this.osw);

        } catch (Exception e) {
            System.err.println("Warning: HttpMQ Server (TCP): \"" + this.host + ":" + this.port + " \" is not ready!");
            // Any failure, including an unknown host, is printed and rethrown unchecked with its
            // cause, so no object exists without a connection.
            throw new IllegalStateException("HttpMQ Server (TCP) " + this.host + ":" + this.port + " is not ready", e);
        }
    }

    //password
    private boolean isAuth = false;
    /**
     * Like all field initialisers this runs before any constructor body, though it is declared
     * after the first constructor. It is sent only when isAuth is true.
     */
    private String auth = "password";

    //初始化客户端socket　参数要连接的服务器ＩＰ，以及端口号
    public TcpClient(String ip, int port, boolean isAuth, String password) {
        try {
            this.host = ip;
            this.port = port;
            this.isAuth = isAuth;
            this.auth = password;

            // Auth settings are stored before connecting, so they are set whenever the object is
            // built.
            this.socket = new Socket(this.host, this.port);
            this.socket.setTcpNoDelay(true);
            this.socket.setKeepAlive(true);

            this.outputStream = this.socket.getOutputStream();
            this.osw = new OutputStreamWriter(this.outputStream, StandardCharsets.UTF_8);
            this.bw = new BufferedWriter(this.osw);

        } catch (UnknownHostException e) {
            // All three catches print and wrap the cause the same way; splitting them changes
            // nothing about the result.
            e.printStackTrace();
            throw new IllegalStateException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    //默认的，ip地址　127．0．0．1　　端口号１２１９
    public TcpClient() {
        try {
            this.host = "127.0.0.1";
            this.port = 1219;
            this.socket = new Socket(this.host, this.port);
            this.socket.setTcpNoDelay(true);
            this.socket.setKeepAlive(true);

            this.outputStream = this.socket.getOutputStream();
            this.osw = new OutputStreamWriter(this.outputStream, StandardCharsets.UTF_8);
            this.bw = new BufferedWriter(this.osw);

        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Caches the socket's input stream. On failure it prints and returns null. That null makes
     * both later getters fail building their wrapper and return null too. readLine in doAction
     * then throws a NullPointerException, which ends in "server reject!".
     */
    private InputStream getInputStream() {
        try {
            if (null == this.inputStream) {
                this.inputStream = this.socket.getInputStream();
            }
            return this.inputStream;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * The argument is used only on the first call; later calls ignore it and return the cached
     * reader.
     */
    private InputStreamReader getInputStremReader(InputStream inputStream) {
        try {
            if (null == this.inputStreamReader) {
                // Replies come as UTF-8, as the server writes them.
                this.inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            }
            return this.inputStreamReader;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * One BufferedReader must be kept for the whole connection because it can read ahead past the
     * first line; a fresh one per command would drop those bytes.
     */
    private BufferedReader getBufferedReader(InputStreamReader inputStreamReader) {
        try {
            if (null == this.bufferedReader) {
                this.bufferedReader = new BufferedReader(inputStreamReader);
            }
            return this.bufferedReader;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Sends one command and returns the first reply line. "HTTPSQS_ERROR" is returned when the
     * server ends the connection before sending a line, since readLine then gives null and the
     * loop body never runs.
     */
    private String doAction(String cmd) throws IOException, InterruptedException, ExecutionException {

        //给个默认的值，错误标示。
        String result = "HTTPSQS_ERROR";

        String temp = null;
        try {
            // newLine adds the platform line separator. flush is needed because BufferedWriter
            // keeps text until its buffer fills, so without it the server never gets the command
            // and readLine waits with no timeout.
            this.bw.write(cmd);
            this.bw.newLine();
            this.bw.flush();

            // Reassigning the fields is harmless: after the first call each getter just returns
            // the same cached object.
            this.inputStream = this.getInputStream();
            this.inputStreamReader = this.getInputStremReader(this.inputStream);
            this.bufferedReader = this.getBufferedReader(this.inputStreamReader);


            // Only the first line is taken before the break, so any extra lines in a reply stay
            // buffered and would be read as the reply to the next command.
            while ((temp = this.bufferedReader.readLine()) != null) {
                result = temp;
                break;
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } catch (Exception ex) {
            // Non-IO failures, such as the null reader from the getters, are printed with "server
            // reject!" and rethrown to the caller.
            ex.printStackTrace();
            System.out.println("server reject!");
            throw ex;
        }

        return result;
    }

    //停止服务
    public boolean stop() {
        // Returns true whenever doAction finishes, even if the connection closed and the reply was
        // the error text; false only when an exception escapes.
        try {
            // 发送命令
            if (this.isAuth) {
                doAction("opt=stop&auth=" + this.auth);
            } else {
                doAction("opt=stop");
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    //向指定的队列中放入值
    public String put(String queuename, String value) {
        // The default makes a thrown exception, a closed connection and a server reply of that
        // same text look alike to the caller.
        String result = "HTTPSQS_ERROR";
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // URL-encoding also turns a newline in the value into %0A, so data cannot end the
                // command line early, e.g. "a\nb" is sent as "a%0Ab"; queuename is not encoded and
                // must not contain such characters.
                result = doAction("name=" + queuename + "&opt=put&data=" + URLEncoder.encode(value, "utf-8") + "&auth=" + this.auth);
            } else {
                result = doAction("name=" + queuename + "&opt=put&data=" + URLEncoder.encode(value, "utf-8"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取指定队列中的值。
     * @param queuename
     * @param charset
     * @return
     */
    //从指定的队列中取值
    public String get(String queuename, String charset) {
        String result = "HTTPSQS_ERROR";
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // The charset is only forwarded to the server, as in the HTTP client.
                result = doAction("name=" + queuename + "&opt=get&charset=" + charset + "&auth=" + this.auth);
            } else {
                result = doAction("name=" + queuename + "&opt=get&charset=" + charset);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 获取指定队列中某一位置的值。
     * @param queuename
     * @param pos
     * @param charset
     * @return
     */
    public String view(String queuename, int pos, String charset) {
        String result = "HTTPSQS_ERROR";
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // pos is sent unchecked, e.g. view("q", 2, "utf-8") sends
                // "name=q&opt=view&pos=2&charset=utf-8".
                result = doAction("name=" + queuename + "&opt=view&pos=" + pos + "&charset=" + charset + "&auth=" + this.auth);
            } else {
                result = doAction("name=" + queuename + "&opt=view&pos=" + pos + "&charset=" + charset);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String view(String queuename, int pos) {
        String result = "HTTPSQS_ERROR";
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                result = doAction("name=" + queuename + "&opt=view&pos=" + pos + "&auth=" + this.auth);
            } else {
                // Without a charset the parameter is left out and the server chooses.
                result = doAction("name=" + queuename + "&opt=view&pos=" + pos);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    //从指定的队列中取值
    public String get(String queuename) {
        String result = "HTTPSQS_ERROR";
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // The split string joins to the same "&opt=get&auth=" text as the other commands.
                result = doAction("name=" + queuename + "&opt=get" + "&auth=" + this.auth);
            } else {
                result = doAction("name=" + queuename + "&opt=get");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String status(String queuename) {
        String result = "HTTPSQS_ERROR";
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // The status commands differ only in opt: status, status_json or status_xml, each
                // returning just the first reply line.
                result = doAction("name=" + queuename + "&opt=status" + "&auth=" + this.auth);
            } else {
                result = doAction("name=" + queuename + "&opt=status");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String status_json(String queuename) {
        String result = "HTTPSQS_ERROR";
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                result = doAction("name=" + queuename + "&opt=status_json&auth=" + this.auth);
            } else {
                result = doAction("name=" + queuename + "&opt=status_json");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String status_xml(String queuename) {
        String result = "HTTPSQS_ERROR";
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                result = doAction("name=" + queuename + "&opt=status_xml&auth=" + this.auth);
            } else {
                result = doAction("name=" + queuename + "&opt=status_xml");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    //重置指定队列
    public String reset(String queuename) {
        String result = "HTTPSQS_ERROR";
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // Needs the queue name; the reply is the server's one-line answer.
                result = doAction("name=" + queuename + "&opt=reset&auth=" + this.auth);
            } else {
                result = doAction("name=" + queuename + "&opt=reset");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    //获取队列列表
    public String listQueue() {
        String result = "HTTPSQS_ERROR";
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // Server-wide commands such as this one send no name parameter.
                result = doAction("opt=listqueue&auth=" + this.auth);
            } else {
                result = doAction("opt=listqueue");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    //获取队列列表，xml字符串
    public String listQueueXML() {
        String result = "HTTPSQS_ERROR";
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                result = doAction("opt=listqueue_xml&auth=" + this.auth);
            } else {
                result = doAction("opt=listqueue_xml");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    //获取服务信息
    public String info() {
        String result = "HTTPSQS_ERROR";
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // A multi-line info reply would be cut to its first line by doAction.
                result = doAction("opt=info&auth=" + this.auth);
            } else {
                result = doAction("opt=info");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String cleandb() {
        String result = "HTTPSQS_ERROR";
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // Server-wide, with auth added when enabled.
                result = doAction("opt=cleandb&auth=" + this.auth);
            } else {
                result = doAction("opt=cleandb");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String synctime() {
        String result = "HTTPSQS_ERROR";
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // Same shape as cleandb, differing only in opt.
                result = doAction("opt=synctime&auth=" + this.auth);
            } else {
                result = doAction("opt=synctime");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String maxqueue(String queuename, int newLenth) {
        String result = "HTTPSQS_ERROR";
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // newLenth is sent as num with no check, e.g. maxqueue("q", 100) sends
                // "name=q&opt=maxqueue&num=100".
                result = doAction("name=" + queuename + "&opt=maxqueue&num=" + newLenth + "&auth=" + this.auth);
            } else {
                result = doAction("name=" + queuename + "&opt=maxqueue&num=" + newLenth);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


}
