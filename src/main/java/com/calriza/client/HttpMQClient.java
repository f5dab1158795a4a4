/*
 * Sends queue commands to a queue server over HTTP, one GET request per call. Each constructor
 * turns the host and port into a base address, and each public method builds a query string
 * starting with the command's "opt=" value and any arguments. When isAuth is set, the method
 * appends "&auth=" and the stored password. It then passes the base address and the query to
 * HttpRequest.sendGet. The string sendGet returns is handed back unchanged; any exception is
 * printed and becomes null, or false for stop. No method changes a field, so calls can be made in
 * any order.
 */
package com.calriza.client;

import com.calriza.httpmq.http.HttpRequest;

import java.net.URLEncoder;

public class HttpMQClient {


    //服务器IP
    private String ip = null;

    //服务器端口号
    private int port = 1218;

    //password
    private boolean isAuth = false;
    /**
     * Sent as the auth parameter only when isAuth is true, and only the four-argument constructor
     * can set isAuth, so the other two constructors never send it.
     */
    private String auth = "password";

    private String url = "";

    //初始化客户端　参数要连接的服务器ＩＰ，以及端口号
    public HttpMQClient(String ip, int port, boolean isAuth, String password) {
        this.ip = ip;
        this.port = port;
        this.isAuth = isAuth;
        this.auth = password;
        // Built last because it reads the ip and port fields set just above.
        this.url = "http://" + this.ip + ":" + this.port + "/";
    }

    //默认的，ip地址　127．0．0．1　　端口号１２１８
    public HttpMQClient() {
        // isAuth keeps its false start value, so this client never sends a password.
        this.ip = "127.0.0.1";
        this.port = 1218;
        this.url = "http://" + this.ip + ":" + this.port + "/";
    }

    //指定ip
    public HttpMQClient(String ip, int port) {
        // Like the default constructor, this leaves isAuth false.
        this.ip = ip;
        this.port = port;
        this.url = "http://" + this.ip + ":" + this.port + "/";
    }

    //停止服务
    public boolean stop() {
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // True only means sendGet returned without throwing; the reply is discarded, so a
                // refusal sent back by the server still gives true.
                HttpRequest.sendGet(url, "opt=stop&auth=" + this.auth);
            } else {
                HttpRequest.sendGet(url, "opt=stop");
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    //向指定的队列中放入值
    public String put(String queuename, String value) {
        String result = null;
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // The value is URL-encoded as UTF-8 so spaces, '&' and '=' cannot split the query,
                // e.g. put("q", "a b&c") sends "name=q&opt=put&data=a+b%26c&auth=..."; queuename
                // is added as is, so it must already be valid query text.
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=put&data=" + URLEncoder.encode(value, "utf-8") + "&auth=" + this.auth);
            } else {
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=put&data=" + URLEncoder.encode(value, "utf-8"));
            }

        } catch (Exception e) {
            // On any exception result stays null, so a null return marks a failed request.
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 获取指定队列的值
     *
     * @param queuename 队列名称
     * @param charset   返回值字符集
     * @return
     */
    public String get(String queuename, String charset) {
        String result = null;
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // The charset is only copied into the query for the server, e.g. get("q", "utf-8")
                // sends "name=q&opt=get&charset=utf-8"; this client does no decoding with it.
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=get&charset=" + charset + "&auth=" + this.auth);
            } else {
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=get&charset=" + charset);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 获取指定队列某一位置的值
     * @param queuename  队列名
     * @param pos        位置
     * @param charset    返回值字符集
     * @return
     */
    public String view(String queuename, int pos, String charset) {
        String result = null;
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // pos goes in through int-to-text concatenation with no range check, e.g.
                // view("q", 3, "gbk") sends "name=q&opt=view&pos=3&charset=gbk"; negative or too
                // large positions are left to the server.
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=view&pos=" + pos + "&charset=" + charset + "&auth=" + this.auth);
            } else {
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=view&pos=" + pos + "&charset=" + charset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 获取指定队列某一位置的值
     * @param queuename  队列名
     * @param pos        位置
     * @return
     */
    public String view(String queuename, int pos) {
        String result = null;
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // This overload leaves out the charset parameter, so the server chooses the reply
                // charset.
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=view&pos=" + pos + "&auth=" + this.auth);
            } else {
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=view&pos=" + pos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    //从指定的队列中取值
    public String get(String queuename) {
        String result = null;
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // Same request as get with a charset, minus the charset parameter.
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=get&auth=" + this.auth);
            } else {
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=get");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 获取指定队列的状态
     *
     * @param queuename
     * @return
     */
    public String status(String queuename) {
        String result = null;
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // The three status methods differ only in the opt value: status, status_json or
                // status_xml.
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=status&auth=" + this.auth);
            } else {
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=status");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     *获取指定队列的状态 返回以json为格式的字符串值
     * @param queuename
     * @return
     */
    public String status_json(String queuename) {
        String result = null;
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // The JSON form is whatever text the server returns; it is not parsed here.
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=status_json&auth=" + this.auth);
            } else {
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=status_json");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 获取指定队列的状态， 返回以xml为格式的字符串值
     * @param queuename
     * @return
     */
    public String status_xml(String queuename) {
        String result = null;
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // The XML text is returned unparsed, like the JSON form.
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=status_xml&auth=" + this.auth);
            } else {
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=status_xml");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    //重置指定队列
    public String reset(String queuename) {
        String result = null;
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // reset needs the queue name; the server decides what is cleared.
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=reset&auth=" + this.auth);
            } else {
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=reset");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 获取队列列表，xml字符串
     *
     * @return
     */
    public String listQueueXML() {
        String result = null;
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // No name parameter: the list covers every queue on the server.
                result = HttpRequest.sendGet(url, "opt=listqueue_xml&auth=" + this.auth);
            } else {
                result = HttpRequest.sendGet(url, "opt=listqueue_xml");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 获取队列列表
     *
     * @return
     */
    public String listQueue() {
        String result = null;
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // Plain-text form of the queue list; only the opt value differs from listQueueXML.
                result = HttpRequest.sendGet(url, "opt=listqueue&auth=" + this.auth);
            } else {
                result = HttpRequest.sendGet(url, "opt=listqueue");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String info() {
        String result = null;
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // Server-wide command with no name parameter, like the list methods.
                result = HttpRequest.sendGet(url, "opt=info&auth=" + this.auth);
            } else {
                result = HttpRequest.sendGet(url, "opt=info");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String cleandb() {
        String result = null;
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // The two string parts join to the same "&auth=" form the other methods use.
                result = HttpRequest.sendGet(url, "opt=cleandb" + "&auth=" + this.auth);
            } else {
                result = HttpRequest.sendGet(url, "opt=cleandb");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String synctime() {
        String result = null;
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                result = HttpRequest.sendGet(url, "opt=synctime" + "&auth=" + this.auth);
            } else {
                // synctime sends only the opt value, plus auth when enabled.
                result = HttpRequest.sendGet(url, "opt=synctime");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 手动设置队列最大长度
     *
     * @param queuename
     * @param newLenth
     * @return
     */
    public String maxqueue(String queuename, int newLenth) {
        String result = null;
        try {
            // 发送命令并返回结果
            if (this.isAuth) {
                // newLenth goes in as num unchecked, e.g. maxqueue("q", 5000) sends
                // "name=q&opt=maxqueue&num=5000".
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=maxqueue&num=" + newLenth + "&auth=" + this.auth);
            } else {
                result = HttpRequest.sendGet(url, "name=" + queuename + "&opt=maxqueue&num=" + newLenth);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
