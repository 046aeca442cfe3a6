/*
 * Plain item record. The constructor fills id, category, title, summary, price, requirements and
 * attributes, and leaves subList, count and equipped at zero for other code to set.
 */
package unnamed;

/*物品*/
public final class Goods {
    public int itemId;
    public byte   category;/* 物品类型 */
    public String title;/*物品名称*/
    public String summary;/*物品的描述文本*/
    public byte   subList;
    public byte   count;
    public byte   equipped;
    public short  price;/*物品价格*/
    public short[] requirements;
	/*属性*/
    public short[] attrs;

    public Goods(int itemId, byte category, String title, String summary, short price, short[] requirements, short[] attributes) {
        this.itemId = itemId;
        this.category = category;
        this.title = title;
        this.summary = summary;
        this.price = price;
        this.requirements = requirements;
        attrs = attributes;
    }
}
