/*
 * Turns a raw number into short text, scaling by powers of 1024 and showing fewer decimals as the
 * scaled value grows: two below 10, one below 100 and none above. formatBytes appends KB, MB or GB
 * and starts at KB, so values under 1024 bytes still show in KB. formatNumber returns only the
 * scaled number, with no unit, divides by at most 1024*1024, and turns commas into dots.
 */
package mr.battery.dr.junk;

import java.text.DecimalFormat;

public class SizeFormatter {
    public static String formatBytes(double byteSize){
        String formattedSize = null;
        // Example: 1536 bytes gives 1536/1024 = 1.5, which is below 10, so the result is 1.5 KB.
        if(byteSize < 1024*1024) {
            double size = byteSize/1024;
            if (size < 10) {
                // The leading 0 keeps 512 bytes as 0.5 KB instead of .5. The MB and GB branches
                // never see values below 1.
                formattedSize = new DecimalFormat("0.##").format(size) + " KB";
            } else if (size < 100) {
                formattedSize = new DecimalFormat("#.#").format(size) + " KB";
            } else {
                formattedSize = new DecimalFormat("#").format(size) + " KB";
            }
        } else if(byteSize < 1024*1024*1024){
            double size = byteSize/(1024*1024);
            if (size < 10) {
                formattedSize = new DecimalFormat("#.##").format(size) + " MB";
            } else if (size < 100) {
                formattedSize = new DecimalFormat("#.#").format(size) + " MB";
            } else {
                formattedSize = new DecimalFormat("#").format(size) + " MB";
            }
        } else {
            // There is no larger unit, so 2048 GB prints as 2048 GB.
            double size = byteSize/(1024*1024*1024);
            if (size < 10) {
                formattedSize = new DecimalFormat("#.##").format(size) + " GB";
            } else if (size < 100) {
                formattedSize = new DecimalFormat("#.#").format(size) + " GB";
            } else {
                formattedSize = new DecimalFormat("#").format(size) + " GB";
            }
        }
        return  formattedSize;
    }

    public static String formatNumber(double byteSize){
        String formattedSize = null;
        if(byteSize < 1024){
            if (byteSize < 10) {
                // DecimalFormat rounds half-even by default, so 0.125 shows as 0.12.
                formattedSize = new DecimalFormat("0.##").format(byteSize);
            } else if (byteSize < 100) {
                formattedSize = new DecimalFormat("#.#").format(byteSize);
            } else {
                formattedSize = new DecimalFormat("#").format(byteSize);
            }
        }else if(byteSize < 1024*1024) {
            double size = byteSize/1024;
            if (size < 10) {
                formattedSize = new DecimalFormat("#.##").format(size);
            } else if (size < 100) {
                formattedSize = new DecimalFormat("#.#").format(size) ;
            } else {
                formattedSize = new DecimalFormat("#").format(size) ;
            }
        } else {
            // Example: 2097152 / 1048576 = 2, which formats as 2 with no unit.
            double size = byteSize/(1024*1024);
            if (size < 10) {
                formattedSize = new DecimalFormat("#.##").format(size);
            } else if (size < 100) {
                formattedSize = new DecimalFormat("#.#").format(size);
            } else {
                formattedSize = new DecimalFormat("#").format(size);
            }
        }


        // DecimalFormat follows the default locale and may write a comma as the decimal point.
        // These patterns have no grouping, so any comma is the decimal point and becomes a dot.
        return  formattedSize.replace(',','.');
    }
}
