// Stands in for the application server that hosts the HotPatch MBean: it creates the MBean,
// registers it under hotpatch:type=HotPatch and keeps running, printing a line from message().
import com.ai.appframe2.complex.hp.mbean.HotPatch;

import java.lang.management.ManagementFactory;
import javax.management.ObjectName;

public class HotPatchExample {

    public static void main(String[] args) throws Exception {
        ManagementFactory.getPlatformMBeanServer().registerMBean(new HotPatch(), new ObjectName("hotpatch:type=HotPatch"));
        System.out.println("pid: " + ProcessHandle.current().pid());
        while (true) {
            System.out.println(message());
            Thread.sleep(3000);
        }
    }

    static String message() {
        return "HotPatchExample: 原来的版本";
    }
}
