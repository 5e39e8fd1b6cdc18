/*
 * Samples cumulative CPU time from the Linux proc filesystem, in clock ticks. The system-wide
 * total comes from the first line of /proc/stat, and this process's user plus system time comes
 * from /proc/<pid>/stat. Both values only grow, so usage over an interval comes from differences
 * between two calls. If either line can't be read, the public fields keep their previous values.
 */
package com.duowan.mobile.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

public class CPUUsage {

    private int pid = android.os.Process.myPid();
    public long procCpuTime;
    public long totalCpuTime;
    private static Pattern pattern = Pattern.compile("\\s+");
    
    public void updateCpuTime() {
        BufferedReader cpuReader = null;
        BufferedReader procReader = null;
        String cpuLoad = null;
        String procLoad = null;
        
        try {
            cpuReader = new BufferedReader(new FileReader("/proc/stat"));
            procReader = new BufferedReader(new FileReader("/proc/"+pid+"/stat"));
            cpuLoad = cpuReader.readLine();
            procLoad = procReader.readLine();
        }catch(IOException ex) {
            ex.printStackTrace();
        }finally {
            if(cpuReader != null) {
                try {
                    cpuReader.close();
                }catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
            if(procReader != null) {
                try {
                    procReader.close();
                }catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if(cpuLoad == null || procLoad == null)
            return;
        
        String[] cpuToks = pattern.split(cpuLoad);
        String[] procToks = pattern.split(procLoad);
        
        // Sums the fields after the leading cpu label: user, nice, system, idle, iowait, irq and
        // softirq.
        totalCpuTime = Long.parseLong(cpuToks[1]) + Long.parseLong(cpuToks[2]) + Long.parseLong(cpuToks[3]) + Long.parseLong(cpuToks[4])
                + Long.parseLong(cpuToks[5]) +Long.parseLong(cpuToks[6]) + Long.parseLong(cpuToks[7]);
        // Zero-based tokens 13 and 14 of the process line are utime and stime.
        procCpuTime = Long.parseLong(procToks[13]) + Long.parseLong(procToks[14]);
    }
}
