/*
 * The start: runs the classroom server stand-in on a port of this machine (the system property
 * classroom.port, or a free one), prints its URL and the demo account from stubs/classroom-data.json, opens the
 * app's launcher activity under Robolectric (LauncherScreen) and prints what its screen shows.
 * The server then keeps serving until Ctrl-C.
 */
package com.obsarel.smartclassroom.stub;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    public static void main(String[] args) throws Exception {
        ClassroomServer server = new ClassroomServer(Path.of("stubs", "classroom-data.json"));
        String url = server.start(Integer.getInteger("classroom.port", 0));
        JSONObject teacher = server.data().getJSONArray("teachers").getJSONObject(0);
        System.out.println("课堂服务器：" + url);
        System.out.println("演示账号：" + teacher.getString("account") + "  密码：" + teacher.getString("password"));
        Result result = JUnitCore.runClasses(LauncherScreen.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.out.println("在登录界面的服务器栏填入 " + url + "。按 Ctrl-C 停止服务器。");
        Thread.currentThread().join();
    }
}
