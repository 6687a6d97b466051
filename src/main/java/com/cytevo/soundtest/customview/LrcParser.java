package com.cytevo.soundtest.customview;

import com.cytevo.soundtest.LocalPlaybackService;
import com.cytevo.soundtest.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State is static. Every loadLyrics call clears the same list object that getLines returns and
 * resets firstLineIndex.
 */
public class LrcParser {
    public static int firstLineIndex = -1;

    private static List<Map<String, Object>> lines = new ArrayList<>();

    private static int parseTimeTag(StringBuffer bufTime) {
        String strTime = null;
        int nTime = 0;

        if (bufTime.length() > 0) {
            strTime = bufTime.substring(0);
            // The brackets are stripped before parsing: "[01:02.50]" becomes "01:02.50", which is
            // 62500 ms.
            nTime = parseTimeMillis(strTime.substring(1, strTime.length() - 1));
            return nTime;
        }

        return -1;
    }

    public static List<Map<String, Object>> getLines() {
        return lines;
    }

    // metadata tags get negative start times
    private static boolean parseLine(int lineNum, String line, Map<String, Object> map) {
        // Tags are found anywhere in the line. Words come from between the first ':' and the first
        // ']', or the line's end without one. The values -5 to -2 stay clear of the -1 used for
        // "no tag", and [by:] keeps the blank words.
        String words = " ";
        int tagEnd = line.indexOf("]") < 0 ? line.length() : line.indexOf("]");
        StringBuffer bufTime = new StringBuffer();
        int nTime = -1;
        if (line.indexOf("[ar:") != -1) {
            nTime = -5;
            map.put("startTime", nTime);
            words = line.substring(line.indexOf(":") + 1, tagEnd);
        } else if (line.indexOf("[ti:") != -1) {
            nTime = -4;
            map.put("startTime", nTime);
            words = line.substring(line.indexOf(":") + 1, tagEnd);
        } else if (line.indexOf("[al:") != -1) {
            nTime = -3;
            map.put("startTime", nTime);
            words = line.substring(line.indexOf(":") + 1, tagEnd);
        } else if (line.indexOf("[by:") != -1) {
            nTime = -2;
            map.put("startTime", nTime);
        } else if (matchTimeTag(line, bufTime)) {   // 3.满足时间正则
            nTime = parseTimeTag(bufTime);

            // The first tag with a start above zero inserts a blank line from 0 up to that start,
            // ahead of the current line. A tag at exactly 00:00 does not count as the first line.
            if (nTime > 0 && firstLineIndex < 0) {
                firstLineIndex = lineNum;

                Map<String, Object> leadingBlankMap = new HashMap<>();
                // This always parses to 0.
                int startTime = parseTimeTag(new StringBuffer("[00:00.00]"));
                leadingBlankMap.put("startTime", startTime);
                leadingBlankMap.put("endTime", nTime);
                leadingBlankMap.put("words", " ");

                lines.add(leadingBlankMap);

            }

            map.put("startTime", nTime);

            // lineNum counts accepted lines, metadata included. The previous entry ends where this
            // one starts. Only the first time tag is used, so "[00:01.00][00:05.00]hi" starts at
            // 1000 with words "[00:05.00]hi".
            if (firstLineIndex >= 0 && lineNum > firstLineIndex) {
                // complete the end time of the last lyric line.
                (lines.get(lines.size() - 1)).put("endTime", nTime);
            }

            words = extractWords(line);
            bufTime.setLength(0);

            map.put("words", words);
            return true;
        } else {
            //没有时间标签
            return false;
        }

        //其他Tag
        map.put("words", words);
        return true;

    }

    // loads the lyric file beside the music file and parses it into the line list
    public static boolean loadLyrics(String miscStr) {
        lines.clear();

        firstLineIndex = -1;

        int nDotIndex = miscStr.length() - 1;
        // [1]. get lyric file according the current playing song.
        // suppose lyric file and music file locate at the same directory, with same name. only suffix name
        // is different.
        boolean found = true;
        // Scans back for the last '.', so "/music/a.mp3" becomes "/music/a.lrc".
        while (nDotIndex > 0) {
            if ('.' == miscStr.charAt(nDotIndex)) {
                break;
            }
            nDotIndex--;
        }
        String miscName = miscStr.substring(0, nDotIndex + 1) + "lrc";
        File file = new File(miscName);
        if (!file.exists()) {
            //lrc file does not exist
            return false;
        }

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            // [2]. detect the string encoding of file;
            FileEncodingDetector fed = new FileEncodingDetector();
            String charset = fed.detectCharset(file);
            if (charset == null) {
                //encoding not found.
                return false;
            }

            // [3]. read from lyric file, according to the encoding
            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis, charset);
            br = new BufferedReader(isr);

            int i = 0;
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().length() == 0) {
                    //空行跳过
                    continue;
                }

                Map<String, Object> map = new HashMap<>();

                // [4] parse every line and pack the content into a list
                if (parseLine(i, line, map)) {
                    lines.add(map);
                    i++;
                }
            }
            if (lines.isEmpty()) {
                found = false;
            }

            // The result is true only if some line was kept and at least one timed line starts
            // after zero.
            if (firstLineIndex >= 0) {
                int nEndTime = 0;

                // [5]. Deal with the end time of the lyric.
                // use the duration metadata of the music file, cut off 500 ms.
                String endTimeStr = AppUtils.extractMetadata(new File(miscStr), 9);
                try {
                    if (endTimeStr != null) {
                        nEndTime = Integer.valueOf(endTimeStr);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                (lines.get(lines.size() - 1)).put("endTime", nEndTime - 500);

                if (nEndTime == 0 && LocalPlaybackService.getCurrentPlayer() != null) {
                    // no duration found, use the duration of the player instead.
                    (lines.get(lines.size() - 1)).put("endTime",
                            (int)(LocalPlaybackService.getCurrentPlayer().getDuration() / 1000 - 500));
                }
            } else {
                found = false;
            }
        } catch (FileNotFoundException e) {
            // while reading lyric file, if an exception occurred, return false.
            e.printStackTrace();
            found = false;
        } catch (IOException e) {
            e.printStackTrace();
            found = false;
        }
        try {
            // Closing the reader closes the streams under it.
            if (br != null) br.close();
            else if (fis != null) fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return found;
    }

    // finds the first time tag in the line and appends it to bufTime.
    private static boolean matchTimeTag(String line, StringBuffer bufTime) {
        if (null == line || line.isEmpty()) {
            return false;
        }

        boolean isTimeTag = false;

        //[00:00:00]
        String regex = "\\[\\d{1,2}:\\d{1,2}([\\.:]\\d{1,3})?\\]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(line);
        isTimeTag = matcher.find();
        if (isTimeTag) {
            bufTime.append(matcher.group());
        }

        return isTimeTag;
    }

    // translate time format: 00:00.00 -> milliseconds
    private static int parseTimeMillis(String strTimeWithBracket) {
        // '.' becomes ':' so that both separators split the same way.
        if (strTimeWithBracket.contains(".")) {
            strTimeWithBracket = strTimeWithBracket.replace(".", ":");
        }

        int ret = 0;
        String[] arrayItem = strTimeWithBracket.split(":");
        // Any other number of parts gives 0.
        if (arrayItem.length != 2 && arrayItem.length != 3) {
            return ret;
        }

        if (arrayItem.length == 2) {
            ret += Integer.parseInt(arrayItem[0]) * 60
                    + Integer.parseInt(arrayItem[1]);
            ret *= 1000;
        } else if (arrayItem.length == 3) {
            int minute = Integer.parseInt(arrayItem[0]);
            int second = Integer.parseInt(arrayItem[1]);
            int millisecond = Integer.parseInt(arrayItem[2]);
            // The fraction is scaled by its digit count: "5", "50" and "500" each add 500 ms.
            int patchLength = arrayItem[2].length();
            if (patchLength == 1) {
                ret = (minute * 60 + second) * 1000;
                ret += millisecond * 100;
            } else if (patchLength == 2) {
                ret = (minute * 60 + second) * 1000;
                ret += millisecond * 10;
            } else {
                ret = (minute * 60 + second) * 1000;
                ret += millisecond;
            }
        }

        return ret;
    }

    private static String extractWords(String line) {
        if (null == line || line.isEmpty()) {
            return " ";
        }

        // Returns the text after the first ']'. Callers only pass lines that matched a time tag,
        // so a ']' is present.
        return line.substring(line.indexOf("]") + 1);
    }

}
