/*
 * Formats Date values as short Chinese display strings relative to the current day, and computes
 * time differences for display and for adjusting to a server clock. Each HumanDate overload reads
 * the input and the present moment through two Calendar instances in the JVM default time zone. It
 * copies the 1-based month, the day, hour, minute and second into a small map, then walks the same
 * year, month and day comparison to pick a label. dateDiff and dealDiff are plain arithmetic on
 * epoch milliseconds, and conver only parses a fixed string and prints through Utility.DebugMsg.
 */
package com.priberel.taskmsg.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Holds no fields, so calls share nothing except the default time zone and locale that
 * Calendar.getInstance() reads.
 */
public class DateHelper {

    /**
     * 人性化日期/时间 输入日期
     * @param date
     * @param isFine 是否显示具体时间
     * @param isArea 是否包含上下午 0-无上下午 1-有上下午 default False
     * @return 获取文字形式的日期
     */
    public static String HumanDate(Date date, boolean isFine, boolean isArea) {
        String hDate="";
        if(date == null) return "";
        //待处理时间
        Calendar dinp = Calendar.getInstance();
        //当前时间
        Calendar now = Calendar.getInstance();
        dinp.setTime(date);
        // The month is stored already shifted to 1-12 so it compares directly with now's MONTH+1,
        // and the hour comes from HOUR_OF_DAY, giving 0-23.
        HashMap<String, Integer> inpDate = new HashMap<String, Integer>();
        inpDate.put("M", dinp.get(Calendar.MONTH)+1);
        inpDate.put("d", dinp.get(Calendar.DAY_OF_MONTH));
        inpDate.put("h", dinp.get(Calendar.HOUR_OF_DAY));
        inpDate.put("m", dinp.get(Calendar.MINUTE));
        inpDate.put("s", dinp.get(Calendar.SECOND));
        // With isArea false the prefix stays a single space, so a same-day time prints with a
        // leading space, as " 09:05".
        String arean = " ";
        // The six hour ranges cover 0-23 without overlap, so exactly one label wins; hour 12
        // matches only 11<=h<13 and gives 中午.
        if(isArea==true){
            if(inpDate.get("h")>=5 && inpDate.get("h")<8) arean = "早上";
            if(inpDate.get("h")>=8 && inpDate.get("h")<11) arean = "上午";
            if(inpDate.get("h")>=11 && inpDate.get("h")<13) arean = "中午";
            if(inpDate.get("h")>=13 && inpDate.get("h")<18) arean = "下午";
            if(inpDate.get("h")>=18 && inpDate.get("h")<24) arean = "晚上";
            if(inpDate.get("h")>=0 && inpDate.get("h")<5) arean = "凌晨";
            // In the date-only form a space is put before the label so it does not run into the
            // text before it, as in "3月7日 下午".
            if(isFine==false) arean = " "+arean;
        }
        // Branches are checked in order: the same day, then the previous day of the same month,
        // then any other day this year, then another year, which alone adds the year and 年.
        if(dinp.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            if(inpDate.get("M") == now.get(Calendar.MONTH)+1) {
                if(inpDate.get("d") == now.get(Calendar.DAY_OF_MONTH)) {
                    // The same day shows only the label and zero-padded HH:mm whatever isFine is,
                    // so 14:05 with isArea gives "下午14:05".
                    hDate = arean
                            +(inpDate.get("h")<10 ? "0"+inpDate.get("h") : inpDate.get("h"))
                            +":"
                            +(inpDate.get("m")<10 ? "0"+inpDate.get("m") : inpDate.get("m"));
                } else if(inpDate.get("d") == now.get(Calendar.DAY_OF_MONTH)-1 && isFine==true) {
                    // Yesterday needs the same year and month and a day exactly one less than
                    // today's.
                    hDate = "昨天 "+arean
                            +(inpDate.get("h")<10 ? "0"+inpDate.get("h") : inpDate.get("h"))
                            +":"
                            +(inpDate.get("m")<10 ? "0"+inpDate.get("m") : inpDate.get("m"));
                } else if(inpDate.get("d") == now.get(Calendar.DAY_OF_MONTH)-1 && isFine==false) {
                    hDate = "昨天"+arean;
                } else {
                    if(isFine==true) {
                        // In fine mode the label sits directly between 日 and the time, as in
                        // "3月7日下午14:30".
                        hDate = inpDate.get("M")+"月"+inpDate.get("d")+"日"+arean
                                +(inpDate.get("h")<10 ? "0"+inpDate.get("h") : inpDate.get("h"))
                                +":"
                                +(inpDate.get("m")<10 ? "0"+inpDate.get("m") : inpDate.get("m"));
                    } else {
                        hDate = inpDate.get("M")+"月"+inpDate.get("d")+"日"+arean;
                    }
                }
            } else {
                if(isFine==true) {
                    hDate = inpDate.get("M")+"月"+inpDate.get("d")+"日"+arean
                            +(inpDate.get("h")<10 ? "0"+inpDate.get("h") : inpDate.get("h"))
                            +":"
                            +(inpDate.get("m")<10 ? "0"+inpDate.get("m") : inpDate.get("m"));
                } else {
                    hDate = inpDate.get("M")+"月"+inpDate.get("d")+"日"+arean;
                }
            }
        } else {
            if(isFine==true) {
                // A date in another year gets its four-digit year and 年 in front of the month and
                // day form.
                hDate = dinp.get(Calendar.YEAR)+"年"+inpDate.get("M")+"月"+inpDate.get("d")+"日"+arean
                        +(inpDate.get("h")<10 ? "0"+inpDate.get("h") : inpDate.get("h"))
                        +":"
                        +(inpDate.get("m")<10 ? "0"+inpDate.get("m") : inpDate.get("m"));
            } else {
                hDate = dinp.get(Calendar.YEAR)+"年"+inpDate.get("M")+"月"+inpDate.get("d")+"日"+arean;
            }
        }
        return hDate;
    }
    /**
     * Uses the same comparison ladder as the three-argument overload but with no period label
     * (arean stays empty), an explicit 今天 for the current day, and a space before the time in
     * every fine form, as in "今天 09:05", "昨天" or "3月7日 14:30".
     */
    public static String HumanDate(Date date, boolean isFine) {
        String hDate="";
        if(date == null) return "";
        //待处理时间
        Calendar dinp = Calendar.getInstance();
        //当前时间
        Calendar now = Calendar.getInstance();
        dinp.setTime(date);
        HashMap<String, Integer> inpDate = new HashMap<String, Integer>();
        inpDate.put("M", dinp.get(Calendar.MONTH)+1);
        inpDate.put("d", dinp.get(Calendar.DAY_OF_MONTH));
        inpDate.put("h", dinp.get(Calendar.HOUR_OF_DAY));
        inpDate.put("m", dinp.get(Calendar.MINUTE));
        inpDate.put("s", dinp.get(Calendar.SECOND));
        String arean = "";
        if(dinp.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            if(inpDate.get("M") == now.get(Calendar.MONTH)+1) {
                if(inpDate.get("d") == now.get(Calendar.DAY_OF_MONTH)) {
                    if(isFine==true) {
                        hDate = "今天 "+arean
                                +(inpDate.get("h")<10 ? "0"+inpDate.get("h") : inpDate.get("h"))
                                +":"
                                +(inpDate.get("m")<10 ? "0"+inpDate.get("m") : inpDate.get("m"));
                    } else {
                        hDate = "今天"+arean;
                    }
                } else if(inpDate.get("d") == now.get(Calendar.DAY_OF_MONTH)-1) {
                    if(isFine==true) {
                        hDate = "昨天 "+arean
                                +(inpDate.get("h")<10 ? "0"+inpDate.get("h") : inpDate.get("h"))
                                +":"
                                +(inpDate.get("m")<10 ? "0"+inpDate.get("m") : inpDate.get("m"));
                    } else {
                        hDate = "昨天"+arean;
                    }
                } else {
                    if(isFine==true) {
                        hDate = inpDate.get("M")+"月"+inpDate.get("d")+"日 "+arean
                                +(inpDate.get("h")<10 ? "0"+inpDate.get("h") : inpDate.get("h"))
                                +":"
                                +(inpDate.get("m")<10 ? "0"+inpDate.get("m") : inpDate.get("m"));
                    } else {
                        hDate = inpDate.get("M")+"月"+inpDate.get("d")+"日"+arean;
                    }
                }
            } else {
                if(isFine==true) {
                    hDate = inpDate.get("M")+"月"+inpDate.get("d")+"日 "+arean
                            +(inpDate.get("h")<10 ? "0"+inpDate.get("h") : inpDate.get("h"))
                            +":"
                            +(inpDate.get("m")<10 ? "0"+inpDate.get("m") : inpDate.get("m"));
                } else {
                    hDate = inpDate.get("M")+"月"+inpDate.get("d")+"日"+arean;
                }
            }
        } else {
            if(isFine==true) {
                hDate = dinp.get(Calendar.YEAR)+"年"+inpDate.get("M")+"月"+inpDate.get("d")+"日 "+arean
                        +(inpDate.get("h")<10 ? "0"+inpDate.get("h") : inpDate.get("h"))
                        +":"
                        +(inpDate.get("m")<10 ? "0"+inpDate.get("m") : inpDate.get("m"));
            } else {
                hDate = dinp.get(Calendar.YEAR)+"年"+inpDate.get("M")+"月"+inpDate.get("d")+"日"+arean;
            }
        }
        return hDate;
    }
    /**
     * Converts end minus begin into whole seconds, minutes or hours for part "s", "m" or "h", and
     * yields 0 for any other part. Divisions truncate toward zero, so 125,000 ms gives 125 for "s"
     * and 2 for "m", and a negative span stays negative.
     */
    public static long dateDiff(Date begin, Date end, String part) {
        long diff=((end.getTime()-begin.getTime())/1000);
        if(part.equals("s")) {
        }else if(part.equals("m")) {
            diff= (diff/60);
        }else if(part.equals("h")) {
            diff= (diff/3600);
        }else{
            diff= 0;
        }
        return diff;
    }

    /**
     * 日期/时间，当天只显示时分，否则显示 yyyy-MM-dd HH:mm
     * @param date
     * @return
     */
    public static String HumanDate(Date date) {
        //待处理时间
        Calendar dinp = Calendar.getInstance();
        //当前时间
        Calendar now = Calendar.getInstance();
        // Callers must pass a non-null date, because this overload has no empty-string fallback
        // like the others.
        dinp.setTime(date);
        HashMap<String, Integer> inpDate = new HashMap<String, Integer>();
        inpDate.put("M", dinp.get(Calendar.MONTH)+1);
        inpDate.put("d", dinp.get(Calendar.DAY_OF_MONTH));
        inpDate.put("h", dinp.get(Calendar.HOUR_OF_DAY));
        inpDate.put("m", dinp.get(Calendar.MINUTE));
        inpDate.put("s", dinp.get(Calendar.SECOND));
        String arean = "";
        String hDate;
        // Only an exact match on year, month and day gives the bare "HH:mm". Every other date,
        // yesterday included, gets the full zero-padded "yyyy-MM-dd HH:mm" form, so month 3 and
        // day 7 become "-03-07".
        if(dinp.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            if(inpDate.get("M") == now.get(Calendar.MONTH)+1) {
                if(inpDate.get("d") == now.get(Calendar.DAY_OF_MONTH)) {
                    hDate = arean
                            +(inpDate.get("h")<10 ? "0"+inpDate.get("h") : inpDate.get("h"))
                            +":"
                            +(inpDate.get("m")<10 ? "0"+inpDate.get("m") : inpDate.get("m"));
                }else{
                    hDate=dinp.get(Calendar.YEAR)+"-"+(inpDate.get("M")<10 ? "0"+inpDate.get("M") : inpDate.get("M"))+"-"+(inpDate.get("d")<10 ? "0"+inpDate.get("d") : inpDate.get("d"))+" "
                            +arean
                            +(inpDate.get("h")<10 ? "0"+inpDate.get("h") : inpDate.get("h"))
                            +":"
                            +(inpDate.get("m")<10 ? "0"+inpDate.get("m") : inpDate.get("m"));
                }
            } else {
                hDate=dinp.get(Calendar.YEAR)+"-"+(inpDate.get("M")<10 ? "0"+inpDate.get("M") : inpDate.get("M"))+"-"+(inpDate.get("d")<10 ? "0"+inpDate.get("d") : inpDate.get("d"))+" "
                        +arean
                        +(inpDate.get("h")<10 ? "0"+inpDate.get("h") : inpDate.get("h"))
                        +":"
                        +(inpDate.get("m")<10 ? "0"+inpDate.get("m") : inpDate.get("m"));
            }
        } else {
            hDate=dinp.get(Calendar.YEAR)+"-"+(inpDate.get("M")<10 ? "0"+inpDate.get("M") : inpDate.get("M"))+"-"+(inpDate.get("d")<10 ? "0"+inpDate.get("d") : inpDate.get("d"))+" "
                    +arean
                    +(inpDate.get("h")<10 ? "0"+inpDate.get("h") : inpDate.get("h"))
                    +":"
                    +(inpDate.get("m")<10 ? "0"+inpDate.get("m") : inpDate.get("m"));
        }

        return hDate;
    }

    /**
     * 服务器时间差
     * @param serverDate
     * @return
     */
    public static  long dealDiff(Date serverDate){
        // Local clock minus server time, so a server that is ahead of this machine gives a
        // negative value.
        long diff=System.currentTimeMillis()-serverDate.getTime();
        double minute=diff*1.0/1000/60;
        BigDecimal bd=new BigDecimal(minute);
        // HALF_UP on a BigDecimal rounds halves away from zero. A server 90 s ahead gives -1.5
        // minutes, which rounds to -2, becomes -120,000 ms, and the method returns +120,000. The
        // offset is therefore whole minutes, and its sign is flipped so that adding it to local
        // time approximates server time.
        int time=bd.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        long vdiff=time*60L*1000;
        return -vdiff;
    }
    /**
     * GMT时间处理
     */
    public static void conver(){
        // Parses a fixed sample string as if it were written in GMT+08:00 and prints it beside the
        // local now. Date.toString shows the parsed instant in the JVM default zone, so the two
        // lines show how the zone setting shifts the clock reading.
        String  time="2018-01-02 14:10:30";
        Date now=new Date();
        Utility.DebugMsg("------本地时间------"+now);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        try {
            Date date = sdf.parse(time);
            Utility.DebugMsg("------转换时间------"+date);
        } catch (Exception e) {
            // A parse failure is only printed as a stack trace; the method returns nothing either
            // way.
            e.printStackTrace();
        }
    }
}
