package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * In-game menu. Each list index names one of the vectors handed to MenuBrowser in setActive: 1
 * mainMenu, 2 systemMenu, 3 filteredList, 4 memberList, 5 slotMenu, 6 wornItems, 7 statusList, 8
 * soundMenu.
 */
public final class MenuScreen extends Screen
{
		private Vector slotMenu;
		private Vector filteredList;
		private Vector soundMenu;
		private Vector wornItems;
		private Vector statusList;
		private Vector systemMenu;
		private Vector memberList;
		private Vector mainMenu;
		private Goods noneItem;
		private Goods unequipItem;
		private Goods allUseItem;
		private int[] portraitIds;
		private MenuBrowser menu;
		private int savedTrack;
		private int savedLoop;
		/**
		 * Indexed by the slotMenu cursor, so it needs one row per slotMenu entry (five).
		 */
		private static final short[] categoryFilters[]={
				{10},
				{11},
				{12},
				{13},
				{14}
		};
		private static final short[] typeFilter={0, 1, 2, 3};
		private static final short[] keyFilter={0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 30};

		public MenuScreen(GameEngine engine)
		{
				super(engine);
				this.mainMenu=null;
				this.systemMenu=null;
				this.filteredList=null;
				this.memberList=null;
				this.slotMenu=null;
				this.wornItems=null;
				this.statusList=null;
				this.soundMenu=null;
				this.menu=null;
				this.allUseItem=null;
				this.noneItem=null;
				this.unequipItem=null;
				// Sized by slot count because fillMembers stores one portrait id per active member
				// at that member's index.
				this.portraitIds=new int[DataUtil.portraitCount];
				this.showLoading=false;
		}

		public final boolean isBlocking(Graphics g)
		{
				// List 8 is the sound menu, which has no status panel.
				if(this.menu.listIndex==8){
						return false;
				}
				if(this.menu.listIndex==7){
						BattleUnit pc=(BattleUnit)this.menu.getItemAt(1);
						int xOffset=32;
						int yOffset=56;
						Sprite icon;
						Sprite levelIcon;
						DataUtil.drawBox(g, xOffset, yOffset, 176, 208, DataUtil.panelStyle);
						g.translate(xOffset, yOffset);
						DataUtil.drawBox(g, 0, 0, 6+Layout.charWidth*pc.name.length(), Layout.lineHeight+8, DataUtil.panelStyle);
						g.setColor(255, 255, 255);
						DataUtil.drawText(g, pc.name, 4, 3);
						icon=ResourceCache.getSprite("system_14");
						icon.draw(g, 56, 18);
						icon=ResourceCache.getSprite("system_15");
						icon.draw(g, 9, 73);
						levelIcon=ResourceCache.getSprite("system_16");
						// The level sprite frame is level-1, so level 1 draws frame 0.
						levelIcon.drawTile(g, pc.level-1, 80-levelIcon.getHeight(), 20);
						DataUtil.drawNumber(g, "system_11", 148, 19, pc.getStat(0, 0), false);
						DataUtil.drawNumber(g, "system_11", 112, 35, pc.getStat(3, 0), false);
						DataUtil.drawNumber(g, "system_11", 150, 35, pc.getStat(2, 3), false);
						DataUtil.drawNumber(g, "system_11", 112, 52, pc.getStat(5, 0), false);
						DataUtil.drawNumber(g, "system_11", 150, 52, pc.getStat(4, 3), false);
						DataUtil.drawNumber(g, "system_11", 61, 72, pc.getStat(6, 3), false);
						DataUtil.drawNumber(g, "system_11", 61, 91, pc.getStat(8, 3), false);
						DataUtil.drawNumber(g, "system_11", 61, 110, pc.getStat(10, 3), false);
						DataUtil.drawNumber(g, "system_11", 150, 81, pc.getStat(7, 3), false);
						DataUtil.drawNumber(g, "system_11", 150, 100, pc.getStat(9, 3), false);
						DataUtil.drawNumber(g, "system_11", 128, 147, pc.getStat(1, 0), false);
						DataUtil.drawNumber(g, "system_11", 128, 166, this.game.money, false);
						// The portrait sprite was registered by fillMembers under this same name
						// for the member at the level-1 cursor.
						Sprite portrait=ResourceCache.getSprite("system_17_"+this.portraitIds[this.menu.getCursorAt(1)]);
						portrait.draw(g, 20, 40);
						g.translate(-xOffset, -yOffset);
						return true;
				}
				return false;
		}

		public final boolean drawRow(Graphics g, int rowIndex, Object item, int xOffset, int yOffset)
		{
				Goods goods;
				String text;
				int[] x;
				g.setClip(0, 0, 240, 320);
				// In list 5 each row pairs the goods label with the entry at the same row of
				// wornItems, so wornItems must be at least as long as slotMenu.
				if(this.menu.listIndex==5){
						goods=(Goods)item;
						DataUtil.drawText(g, goods.title, xOffset, yOffset);
						text=((Goods)this.wornItems.elementAt(rowIndex)).title;
						DataUtil.drawText(g, text, xOffset+Layout.charWidth*2+5+(Layout.contentWidth-DataUtil.textWidth(text))/2, yOffset);
						return true;
				}
				if(this.menu.listIndex==3){
						goods=(Goods)item;
						int mid=Math.abs(Layout.lineHeight-8)/2;
						x=DataUtil.drawItemFrame(g, xOffset, yOffset, goods);
						int left=x[0];
						int width=x[2];
						int num;
						// Opened from list 5, the number shown is count minus equipped; a result of
						// zero or less is drawn as 1.
						if((num=this.menu.getListAt(1)==5 ? goods.count-goods.equipped : goods.count)<=0){
								num=1;
						}
						text=goods.title;
						// Row 0 there is the unequip entry inserted by update, drawn centred
						// with no count.
						if(this.menu.getListAt(1)==5&&rowIndex==0){
								if(rowIndex==0){
										DataUtil.drawText(g, text, left+(140-DataUtil.textWidth(text))/2, yOffset);
								}else{
										DataUtil.drawText(g, text, left+width+(Layout.contentWidth-DataUtil.textWidth(text))/2, yOffset);
										DataUtil.drawNumber(g, "system_11", left+width+140-Layout.charWidth*2, yOffset+mid, num, true);
								}
						}else{
								DataUtil.drawText(g, text, left+width+(Layout.contentWidth-DataUtil.textWidth(text))/2, yOffset);
								DataUtil.drawNumber(g, "system_11", left+width+140-Layout.charWidth*2, yOffset+mid, num, true);
						}
						return true;
				}
				return false;
		}

		/**
		 * Rebuilds result with one entry per item slot of pc; empty slots (id 0 or less) share the
		 * single noneItem. Every entry's subList is overwritten with the argument, shared ones
		 * included.
		 */
		private void fillWorn(Vector result, BattleUnit pc, int subList)
		{
				int j;
				result.removeAllElements();
				for(j=0; j<pc.itemIds.length; j++){
						Goods goods=this.noneItem;
						if(pc.itemIds[j]>0){
								goods=ResourceCache.getItemDef(pc.itemIds[j]);
						}
						goods.subList=(byte)subList;
						result.addElement(goods);
				}
		}

		/**
		 * Also loads each member's portrait image, keyed by member index, so setActive(false) can
		 * release it later.
		 */
		private void fillMembers(Vector result, int type){
				result.removeAllElements();
				for(int i=0; i<this.game.activeMembers.size(); i++){
						BattleUnit unit=(BattleUnit)this.game.activeMembers.elementAt(i);
						unit.subList=type;
						result.addElement(unit);
						Recipe recipe=ResourceCache.getRecipe(unit.id);
						// portraitIds is sized by slot count, so the party must not have more active
						// members than that.
						this.portraitIds[i]=recipe.ids[0];
						String imageName="system_17_"+this.portraitIds[i];
						ResourceCache.putSpriteImage(DataUtil.loadImage("/system/17_"+this.portraitIds[i]+".png"), imageName);
				}
		}

		public final void paint(Graphics g){
				this.game.scene.paint(g);
				if((this.menu.listIndex==3)||(this.menu.listIndex==5)){
						if(this.menu.listIndex!=5){	
								this.menu.draw(this, g, 5, 140);
						}else{	
								this.menu.draw(this, g, 5, 140);
						}
				}else{
						this.menu.draw(this, g, 0, Layout.charWidth*5);
				}
		}

		public final void setActive(boolean active)
		{
				if(active){
						// -1 marks a slot with no portrait loaded; teardown skips those.
						for(int i=0; i<DataUtil.portraitCount; i++){
								this.portraitIds[i]=-1;
						}
						this.mainMenu=new Vector();
						this.systemMenu=new Vector();
						this.filteredList=new Vector();
						this.memberList=new Vector();
						this.slotMenu=new Vector();
						this.wornItems=new Vector();
						this.statusList=new Vector();
						this.soundMenu=new Vector();
						// Index 0 is null so list indices line up with the numbers tested in
						// paint, drawRow and update.
						this.menu=new MenuBrowser(new Vector[]{
								null,
								this.mainMenu,
								this.systemMenu,
								this.filteredList,
								this.memberList,
								this.slotMenu,
								this.wornItems,
								this.statusList,
								this.soundMenu
						});
						this.allUseItem=new Goods(0, (byte)0, "全体使用", "", (short)0, null, null);
						this.noneItem=new Goods(0, (byte)0, "无", "", (short)0, null, null);
						this.unequipItem=new Goods(0, (byte)0, "卸下装备", "", (short)0, null, null);
						// The last array gives, for each entry, the list index opened when it is
						// chosen.
						DataUtil.setEntries(this.mainMenu, new String[]{"角色属性", "角色装备", "使用物品", "道具查看", "系统菜单"}, null, new int[]{4, 4, 3, 3, 2});
						DataUtil.setEntries(this.systemMenu, new String[]{"保存进度", "读取进度", "声音设置", "返回主菜单"}, null, new int[]{0, 0, 8, 0});
						DataUtil.setEntries(this.slotMenu, DataUtil.slotNames, null, new int[]{3, 3, 3, 3, 3});
						DataUtil.setEntries(this.soundMenu, new String[]{"打开", "关闭", "取消"}, null, null);
						// Two placeholder rows, as list 7 is opened only to show the status panel.
						this.statusList.addElement(this.noneItem);
						this.statusList.addElement(this.noneItem);
						this.menu.reset();
				}else{
						this.mainMenu=null;
						this.systemMenu=null;
						this.filteredList=null;
						this.memberList=null;
						this.slotMenu=null;
						this.wornItems=null;
						this.statusList=null;
						this.soundMenu=null;
						this.menu=null;
						this.allUseItem=null;
						this.noneItem=null;
						this.unequipItem=null;
						// Must run after the loop in the active branch has reset portraitIds,
						// otherwise stale ids from an earlier session would be removed.
						for(int i=0; i<DataUtil.portraitCount; i++){
								if(this.portraitIds[i]!=-1){
										ResourceCache.removeSprite("system_17_"+this.portraitIds[i]);
								}
						}
				}
		}

		public final void update(){
				int cmd;
				BattleUnit unit;
				Goods goods;
				// Input is ignored while a message box is still showing.
				if(this.game.messageBox.isClosed()){
						cmd=this.menu.pollInput();
						if(this.menu.listIndex==1){
								if(cmd==2){
										if(this.menu.cursorIndex==0){
												this.fillMembers(this.memberList, 6);
										}
										if(this.menu.cursorIndex==1){
												this.fillMembers(this.memberList, 5);
										}
										if(this.menu.cursorIndex==2){
												ResourceCache.selectItems(typeFilter, this.filteredList, 4);
										}
										if(this.menu.cursorIndex==3){
												ResourceCache.selectItems(keyFilter, this.filteredList, 0);
										}
								}
								if(cmd==3){
										this.showLoading=false;
										this.game.setScreen(4, 0);
										this.showLoading=false;
								}
						}
						if((this.menu.listIndex==2)&&(cmd==2)){
								switch(this.menu.cursorIndex){
									case 0: 
										if(this.game.saveGame(1, false)){
												this.game.showDialog(-1, "存档完成", null, true);
												this.showLoading=false;
												this.game.setScreen(4, 0);
												this.showLoading=false;
										}else{
												this.game.showDialog(-1, "此处不行", null, true);
										}
										break;
									case 1:
										if(!this.game.loadGame(1)){
												this.game.showDialog(-1, "无效存档", null, true);
										}
										break;											
									case 2: 
										this.soundMenu.removeAllElements();
										if(this.game.canvas.sound.muted){
												DataUtil.setEntries(this.soundMenu, new String[]{"打开", "取消"}, null, null);
										}else{
												DataUtil.setEntries(this.soundMenu, new String[]{"关闭", "取消"}, null, null);
										}
										break;
									case 3:
										this.game.canvas.sound.stopSound(true);
										this.game.canvas.requestReload();
										break;
								}
						}
						if((this.menu.listIndex==3)&&(cmd==2)){
								int list=this.menu.getListAt(1);
								int cursor=this.menu.getCursorAt(1);
								if((list==1)&&(cursor==2)){
										goods=(Goods)this.menu.currentItem;
										// Odd categories act on the whole party, so the target
										// list holds only the use-all entry.
										if((goods.category%2)>0){
												this.memberList.removeAllElements();
												this.memberList.addElement(this.allUseItem);
										}else{
												this.fillMembers(this.memberList, 0);
										}
								}
								if(list==5){
										unit=(BattleUnit)this.menu.getItemAt(2);
										goods=(Goods)this.menu.currentItem;
										// Cursor 0 is the unequip entry at the top of the list, so
										// it removes the item currently in the chosen slot.
										if(this.menu.cursorIndex>0){
												unit.equip(goods, true);
										}else{
												goods=ResourceCache.getItemDef(unit.itemIds[this.menu.getCursorAt(1)]);
												unit.equip(goods, false);
										}
										this.fillWorn(this.wornItems, unit, 0);
										// Goes back one level after the change so the refreshed
										// item list is shown.
										this.menu.pendingPops=1;
								}
						}
						if((this.menu.listIndex==4)&&(cmd==2)){
								int list=this.menu.getListAt(1);
								int cursor=this.menu.getCursorAt(1);
								if((list==1)&&(cursor==0)){
										this.fillMembers(this.memberList, 7);
								}
								if((list==1)&&(cursor==1)){
										this.fillWorn(this.wornItems, (BattleUnit)this.menu.currentItem, 0);
								}
								if(list==3){
										goods=(Goods)this.menu.getItemAt(1);
										if((goods.category%2)>0){
												for(int i=0; i<this.game.activeMembers.size(); i++){
														unit=(BattleUnit)this.game.activeMembers.elementAt(i);
														unit.use(goods);
												}
										}else{
												unit=(BattleUnit)this.menu.currentItem;
												unit.use(goods);
										}
										// Uses one unit from the inventory, even when an odd
										// category applies it to every member; the list is then
										// rebuilt so the count shown is current.
										ResourceCache.addToInventory(goods.itemId, -1);
										ResourceCache.selectItems(typeFilter, this.filteredList, 4);
										this.menu.pendingPops=1;
								}
						}
						if((this.menu.listIndex==5)&&(cmd==2)){
								ResourceCache.selectItems(categoryFilters[this.menu.cursorIndex], this.filteredList, 0);
								unit=(BattleUnit)this.menu.getItemAt(1);
								for(int i=0; i<this.filteredList.size(); i++){
										goods=(Goods)this.filteredList.elementAt(i);						
										// attrs[1] is a level requirement; 0 means any level.
										// Goods that are all worn (equipped reaches count) are also dropped.
										short level=goods.attrs[1];
										if(((level==0)||(level==unit.level))&&(goods.count!=goods.equipped)){
										}else{
												// The index steps back so the element that shifted
												// into this place is checked too.
												this.filteredList.removeElementAt(i--);
										}
								}
								this.filteredList.insertElementAt(this.unequipItem,0);	
						}
						if((this.menu.listIndex==8)&&(cmd==2)){
								if(this.menu.cursorIndex==0){
										if(this.game.canvas.sound.muted){
												// The track and loop count are read before the
												// sound is switched on and played again after it,
												// so the same track resumes.
												this.savedTrack=this.game.canvas.sound.soundId;
												this.savedLoop=this.game.canvas.sound.loopCount;
												this.game.canvas.sound.setMuted(false);
												this.game.canvas.sound.play(this.savedTrack, this.savedLoop);
												DataUtil.syncSoundSetting(true, this.game, 1);
										}else{
												this.game.canvas.sound.stopSound(false);
												this.game.canvas.sound.setMuted(true);
												DataUtil.syncSoundSetting(true, this.game, 0);		
										}
										this.menu.requestBack();
								}
								if(this.menu.cursorIndex==1){
										this.menu.requestBack();
								}
						}
				}
		}

}
