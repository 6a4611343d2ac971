/*
 * Builds a Callback record from one '#'-separated value found under a key in a block of data text.
 * The caller's draw size also becomes the base size, and the frame count is copied as given. With
 * at least 20 fields the record is filled, and its image and frame indexes are loaded unless type
 * is 6. It is then passed through MainCanvas.world.restoreEntry. With fewer fields the bare record
 * comes back with no key and without that step.
 */
package stone.data;

import stone.main.MainCanvas;
import stone.util.GameUtil;

public final class ItemFactory {

    private static ItemFactory instance = new ItemFactory();

    public static Callback createItem(String dataText, String key,
            int drawWidth, int drawHeight, int frames) {
        Callback item=new Callback(instance);
        item.drawWidth = drawWidth;
        item.drawHeight = drawHeight;
        item.baseWidth = item.drawWidth;
        item.baseHeight = item.drawHeight;
        item.frames = frames;

        // readKeyValue picks the entry for key out of dataText before the split on '#'.
        String[] fields = GameUtil.splitString(
                GameUtil.readKeyValue(dataText, key), "#");
        if (fields.length >= 20) {
            item.key = key;
            item.parentKey = fields[0];
            item.category = fields[1];
            // Integer.valueOf throws NumberFormatException on a non-number field, which aborts the
            // whole build.
            item.type = Integer.valueOf(fields[2]);
            item.boxX = Integer.valueOf(fields[3]);
		    item.boxY = Integer.valueOf(fields[4]);
		    item.boxWidth = Integer.valueOf(fields[5]);
		    item.boxHeight = Integer.valueOf(fields[6]);
		    item.mpBonus = Integer.valueOf(fields[7]);
		    
            item.imageName = fields[8];
            item.frameList = fields[9];
            item.refreshCount = Integer.valueOf(fields[10]);
		    
            item.description = fields[11];
            item.effect = fields[12];
            item.target = fields[13];
            item.conditions = fields[14];
            item.actions = fields[15];
            item.note3 = fields[16];
            item.note4 = fields[17];
            item.note5 = fields[18];
            item.sellPrice = Integer.parseInt(fields[19]);
            if (item.type != 6) {
                item.image = GameUtil.loadImage(item.imageName);
                // Each token of frameList becomes one entry of frameIndexes, in the same order.
                String[] frameIndices = GameUtil.splitString(item.frameList, "");
                item.frameIndexes = new int[frameIndices.length];
                for (int i = 0; i < frameIndices.length; i++) {
                   item.frameIndexes[i] = Integer.valueOf(frameIndices[i]).intValue();
                }
            }
            // usable is true only for records whose type is not 6 and that have a nonzero mpBonus
            // or boxHeight. For example, type 2 with mpBonus 0 and boxHeight 8 gives true.
            if(item.type !=6 && (item.mpBonus!=0 ||item.boxHeight!=0)){
            	item.usable =  true;
            }else{
            	item.usable =false;
            }
            // The value returned is whatever restoreEntry returns, cast to Callback.
            return (Callback)MainCanvas.world.restoreEntry(item);
        } else {
            return item;
        }
    }
}
