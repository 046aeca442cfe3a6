/*
 * Keeps the game's loaded resources in static hash tables and reads and writes the save-data
 * tables from binary streams. Sprites are loaded once per path, with an index parsed from the
 * path's '_' suffix passed to DataUtil.getResourceEx, while plain images are created lazily on the
 * first getImage. Item definitions must be loaded before the inventory, because loadInventory and
 * addToInventory put the very Goods objects held in itemDefs into the inventory, so a count change
 * shows in both tables. In the same way, loadStates must run before loadStateFlags, which only
 * overwrites isSet on records that already exist.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Static registry of loaded sprites, images, animations, movement controllers, item definitions,
 * recipes, state records and the inventory. Every int-keyed table is probed through the one
 * shared IdKey, so lookups are not safe to run from two threads at once.
 */
public final class ResourceCache
{
    /**
     * Keyed by resource path; every put method adds only when the path is absent, so the first
     * load for a path wins until removeSprite or a clear.
     */
    private static Hashtable sprites = new Hashtable();
    private static Hashtable imageCache = new Hashtable();
    private static Hashtable animations = new Hashtable();
    private static Hashtable controllers = new Hashtable();
    private static Hashtable itemDefs = new Hashtable();
    private static Hashtable recipes = new Hashtable();
    private static Hashtable states = new Hashtable(179);
    /**
     * Holds the same Goods instances as itemDefs, keyed by fresh IdKey objects built from each
     * item id.
     */
    private static Hashtable inventory = new Hashtable();
    /**
     * Mutated on every int-keyed lookup, so it must never be stored as a table key itself;
     * changing its value later would strand that entry.
     */
    private static IdKey key = new IdKey();

    public ResourceCache()
    {
    }

    /**
     * A later call with a key already present is ignored rather than replacing the table.
     */
    public static void putAnimation(String key, AnimationTable table)
    {
        if(!animations.containsKey(key))
        {
            animations.put(key, table);
        }
    }

    public static void putController(String name, MoveController controller)
    {
        if(!controllers.containsKey(name))
        {
            controllers.put(name, controller);
        }
    }

    /**
     * For a path such as "tiles_12" the index passed on is 12; a path with no '_' passes -1.
     */
    public static void putSpriteFrames(String path, int frames)
    {
        if(!sprites.containsKey(path))
        {
            int index = parseIndexSuffix(path);
            Image img;
            img = DataUtil.getResourceEx(path, index);
            sprites.put(path, new Sprite(img, frames));
        }
    }

    public static void putSpriteImage(Image img, String path)
    {
        if(!sprites.containsKey(path))
        {
            sprites.put(path, new Sprite(img, 1));
        }
    }

    /**
     * Any exception during loading is swallowed and leaves no entry, so a later call for the same
     * path tries again.
     */
    public static void putSpriteGrid(String path, int frameWidth, int frameHeight)
    {
        try
        {
            if(!sprites.containsKey(path))
            {
                int index = parseIndexSuffix(path);
                Image image;
                image = DataUtil.getResourceEx(path, index);
                sprites.put(path, new Sprite(image, frameWidth, frameHeight));
                System.gc();
            }
        }
        catch(Exception ex) { }
    }

    /**
     * Unlike putSpriteGrid, this does not catch exceptions from loading, so they reach the caller.
     */
    public static void putSprite(String path)
    {
        if(!sprites.containsKey(path))
        {
            int index = parseIndexSuffix(path);
            Image img;
            img = DataUtil.getResourceEx(path, index);
            sprites.put(path, new Sprite(img));
        }
    }

    /**
     * On failure the error is printed and nothing is cached, so getImage then returns null for
     * that path.
     */
    private static void loadImage(String path)
    {
        try
        {
            Image img;
            if(!imageCache.containsKey(path))
            {
                img = Image.createImage(path);
                imageCache.put(path, img);
            }
        } catch(Exception e) {
            System.out.println("appendImage:"+e);
            e.printStackTrace();
        }
    }

    private static void clearImages()
    {
        sprites.clear();
        imageCache.clear();
        System.gc();
    }

    /**
     * True only when the item is held with a count of at least amount.
     */
    public static boolean hasItemAtLeast(int itemId, int amount)
    {
        // Points the shared probe key at the item before the containsKey and get calls below.
        key.value = itemId;
        if(inventory.containsKey(key))
        {
            Goods goods = (Goods)inventory.get(key);
            if(goods.count >= amount)
                return true;
        }
        return false;
    }

    public static AnimationTable getAnimation(String key)
    {
        return (AnimationTable)animations.get(key);
    }

    public static MoveController getController(String name)
    {
        return (MoveController)controllers.get(name);
    }

    /**
     * An id with no record reads as not set.
     */
    public static boolean isStateSet(int stateId)
    {
        key.value = stateId;
        RecordKey record = (RecordKey)states.get(key);
        if(record != null)
            return record.isSet;
        return false;
    }

    /**
     * Collects held goods whose category matches any listed one and stamps each with subList. Each
     * good is added at most once, because the inner loop stops at its first match. The output
     * vector is emptied first.
     */
    public static void selectItems(short categories[], Vector output, int subList)
    {
        output.removeAllElements();
        // Hashtable enumeration order is unspecified, so the output is not sorted by item id or
        // category.
        Enumeration enumItems = inventory.elements();
        do
        {
            if(!enumItems.hasMoreElements())
                break;
            Goods goods = (Goods)enumItems.nextElement();
            for(int i = 0; i < categories.length; i++)
            {
                if(goods.category == categories[i])
                {
                    // subList is a byte, so values above 127 wrap around.
                    goods.subList = (byte)subList;
                    output.addElement(goods);
                    break;
                }
            }

        } while(true);
    }

    /**
     * Hashtable.get throws on a null key; that case is caught here and turned into a null result.
     */
    public static Sprite getSprite(String path)
    {
        Sprite spr;
        try
        {
            spr = (Sprite)sprites.get(path);
        } catch(Exception ex)
        {
            System.out.println("get:"+ex+" :"+path);
            return null;
        }
        return spr;
    }

    public static Image getImage(String path)
    {
        Image img;
        try
        {
            img = (Image)imageCache.get(path);
            if(img == null)
                loadImage(path);
            // Re-reads after loadImage, so a failed load yields null here.
            img = (Image)imageCache.get(path);
        } catch(Exception ex)
        {
            System.out.println("getImageEx:"+path+" "+ex);
            return null;
        }
        return img;
    }

    // Number after the first '_' in the path, or -1 if there is none.
    private static int parseIndexSuffix(String path)
    {
        int i;
        if((i = path.indexOf('_', 0)) < 0)
            return -1;
        // Parses from the character after '_' to the end, so "hero_2" gives 2.
        int l = DataUtil.parseInt(path, i + 1, path.length());
        return l;
    }

    /**
     * The shared definition object itself is returned, so changes made to it by callers are seen
     * by every later lookup.
     */
    public static Goods getItemDef(int key)
    {
        ResourceCache.key.value = key;
        Goods item = (Goods)itemDefs.get(ResourceCache.key);
        return item;
    }

    /**
     * Ids are read until the first value that is zero or negative, so {5, 7, 0, 9} yields the
     * definitions for 5 and 7 only; ids with no definition are skipped.
     */
    public static void collectItems(short itemIds[], Vector output, int subList)
    {
        output.removeAllElements();
        for(int i = 0; i < itemIds.length && itemIds[i] > 0; i++)
        {
            Goods goods = getItemDef(itemIds[i]);
            if(goods != null)
            {
                goods.subList = (byte)subList;
                output.addElement(goods);
            }
        }

    }

    public static Recipe getRecipe(int key)
    {
        ResourceCache.key.value = key;
        Recipe rec = (Recipe)recipes.get(ResourceCache.key);
        return rec;
    }

    /**
     * Reads an int count, then id and flag pairs in the layout saveStateFlags writes; an id with
     * no record makes the cast value null, and the exception it causes ends the loop with earlier
     * flags kept.
     */
    public static void loadStateFlags(DataInputStream in)
    {
        try
        {
            int len = in.readInt();
            for(int i = 0; i < len; i++)
            {
                key.value = in.readInt();
                RecordKey record = (RecordKey)states.get(key);
                record.isSet = in.readBoolean();
            }
            
        } catch(Exception ex)
        {
            return;
        }
    }

    /**
     * Each record is id, toggles flag, isSet flag, then an object array via DataUtil.readObjects;
     * on a read error the records read so far stay in the table.
     */
    public static void loadStates(DataInputStream in)
    {
        states.clear();
        try
        {
            int len = in.readInt();
            for(int i = 0; i < len; i++)
            {
                int id = in.readInt();
                IdKey key = new IdKey(id);
                boolean toggles = in.readBoolean();
                boolean isSet = in.readBoolean();
                Object commands[] = DataUtil.readObjects(in);
                RecordKey record = new RecordKey(id, toggles, isSet, commands);
                states.put(key, record);
            }

        } catch(Exception ex)
        {
            return;
        }
    }

    /**
     * An id with no definition gives a null Goods, and the exception it causes stops loading with
     * the earlier entries kept.
     */
    public static void loadInventory(DataInputStream in)
    {
        inventory.clear();
        try
        {
            int len = in.readInt();
            for(int i = 0; i < len; i++)
            {
                int key = in.readInt();
                Goods goods = getItemDef(key);
                goods.count = in.readByte();
                goods.equipped = in.readByte();
                inventory.put(new IdKey(goods.itemId), goods);
            }

        } catch(Exception ex)
        {
            return;
        }
    }

    /**
     * Each record is int id, byte category, name and description strings, short price, then the
     * requirement and attribute short arrays.
     */
    public static void loadItemDefs(DataInputStream in)
    {
        itemDefs.clear();
        try
        {
            int len = in.readInt();
            for(int i = 0; i < len; i++)
            {
                int itemId = in.readInt();
                byte category = in.readByte();
                String name = DataUtil.readString(in);
                String description = DataUtil.readString(in);
                short price = in.readShort();
                short requirements[] = DataUtil.readShortArray(in);
                short attrs[] = DataUtil.readShortArray(in);
                itemDefs.put(new IdKey(itemId), new Goods(itemId, category, name, description, price, requirements, attrs));
            }

        } catch(Exception ex)
        {
            return;
        }
    }

    /**
     * The record order here is id, title, then the four short arrays.
     */
    public static void loadRecipes(DataInputStream in)
    {
        // If the stream ends early, the recipes read before the failure stay in the table.
        recipes.clear();
        int i = 0;
        try
        {
            int len = in.readInt();
            for(i = 0; i < len; i++)
            {
                int id = in.readInt();
                String title = DataUtil.readString(in);
                short baseStats[] = DataUtil.readShortArray(in);
                short commands[] = DataUtil.readShortArray(in);
                short ids[] = DataUtil.readShortArray(in);
                short flags[] = DataUtil.readShortArray(in);
                recipes.put(new IdKey(id), new Recipe(title, baseStats, commands, ids, flags));
            }

        } catch(Exception ex)
        {
            return;
        }
    }

    /**
     * Checked first because Hashtable.remove throws on a null key.
     */
    public static void removeSprite(String key)
    {
        if(key == null)
            return;
        sprites.remove(key);
        System.gc();
    }

    public static void clearAll()
    {
        sprites.clear();
        animations.clear();
        controllers.clear();
        itemDefs.clear();
        recipes.clear();
        states.clear();
        inventory.clear();
        imageCache.clear();
        // clearImages clears sprites and the image cache again and then asks for garbage
        // collection.
        clearImages();
    }

    /**
     * Only id and isSet are written; toggles and the command data come back from the states stream
     * read by loadStates.
     */
    public static void saveStateFlags(DataOutputStream out)
    {
        try
        {
            Enumeration enumRecords = states.elements();
            out.writeInt(states.size());
            do
            {
                if(!enumRecords.hasMoreElements())
                    break;
                RecordKey rec = (RecordKey)enumRecords.nextElement();
                out.writeInt(rec.id);
                out.writeBoolean(rec.isSet);
            } while(true);
        } catch(Exception ex)
        {
            return;
        }
    }

    /**
     * Writes itemId/count/equipped triples, mirroring loadInventory.
     */
    public static void saveInventory(DataOutputStream out)
    {
        try
        {
            // The size written first is the number of triples that follow, which loadInventory
            // relies on as its loop bound.
            out.writeInt(inventory.size());
            for(Enumeration enumItems = inventory.elements(); enumItems.hasMoreElements();)
            {
                Goods goods = (Goods)enumItems.nextElement();
                out.writeInt(goods.itemId);
                out.writeByte(goods.count);
                out.writeByte(goods.equipped);
            }

        } catch(Exception ex)
        {
            return;
        }
    }

    /**
     * Adds a signed amount and clamps the result to 0..99. It returns true when the stack is full,
     * that is 99 or more. A non-positive amount on an item not held leaves it out of the
     * inventory, but it still changes the definition's count.
     */
    public static boolean addToInventory(int itemId, int amount)
    {
        key.value = itemId;
        Goods goods = getItemDef(itemId);
        if(!inventory.containsKey(key))
        {
            // Only a positive amount brings a new item in, and count and equipped are reset to 0
            // first so values left on the shared definition object do not carry over.
            if(amount > 0)
            {
                goods.count = 0;
                goods.equipped = 0;
                inventory.put(new IdKey(itemId), goods);
            }
        }
        // count is a byte field, so large amounts can wrap around before the clamps below run.
        goods.count += amount;
        // Traces: held at 95, adding 10 gives 105, which is clamped to 99 and returns true; held
        // at 3, adding -5 gives -2, which is set to 0, removed and returns false.
        if(goods.count < 1)
        {
            goods.count = 0;
            // Removing a key that is absent does nothing, so this is harmless for an item that was
            // never added.
            inventory.remove(key);
        }
        if(goods.count >= 99)
        {
            goods.count = 99;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * For records that toggle, each call flips isSet. Any other record can only be set once: it
     * turns isSet on, and later calls return null. The record's data is returned only when a
     * change was made.
     */
    public static Object[] toggleStateValues(int stateId)
    {
        key.value = stateId;
        RecordKey rec = (RecordKey)states.get(key);
        if(rec != null && (rec.toggles || !rec.isSet))
        {
            if(!rec.toggles)
            {
                rec.isSet = true;
            } else
            {
                rec.isSet = !rec.isSet;
            }
            return rec.data;
        } else
        {
            return null;
        }
    }

}
