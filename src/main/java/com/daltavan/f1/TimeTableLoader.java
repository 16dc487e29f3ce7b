package com.daltavan.f1;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * This class loads the relevant information from the time table file used for
 * resolving some of the F1 weekend names.
 *
 */
public class TimeTableLoader
{
    /**
     * Loads the time table file <code>stream</code> into a map object.
     * @param stream the input stream of the timetable file.
     * @return a Map from the first field of each line to its third field.
     * @throws IOException if an IO exception occurs while reading the time
     * table file.
     */
    public static Map<String, String> loadTimeTable(InputStream stream) throws IOException
    {
        // Decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line;
        Map<String, String> timeTableMap = new HashMap<String, String>();
        while ( ( line = reader.readLine()) != null)
        {
            // Each line needs at least three ';'-separated fields, or
            // ArrayIndexOutOfBoundsException is thrown. For a repeated first field, the last line
            // wins.
            String[] tokens = line.split(";");
            timeTableMap.put(tokens[0], tokens[2]);

        }
        reader.close();
        return timeTableMap;
    }
}
