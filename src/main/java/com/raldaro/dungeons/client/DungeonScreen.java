/*
 * Shows the instance-selection and party panel from a CompoundTag snapshot that the server pushes
 * through update. Clicks never edit that snapshot. They send a named action with a string value to
 * the server and wait for the next snapshot, which tick requests about once a second. init lays
 * out the widgets in proportion to the frame. refresh rebuilds labels, tooltips and active flags
 * from the snapshot plus the local picking, pickerPage and confirmLeave flags, and render draws
 * the card and message under the widgets.
 */
package com.raldaro.dungeons.client;

import com.raldaro.dungeons.DungeonNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DungeonScreen extends Screen {
 /**
  * The card and party layout values here are computed only in init and read by render and the
  * widget positions; selected indexes into Choices.
  */
 private static final ResourceLocation FOUNDRY_PREVIEW=ResourceLocation.fromNamespaceAndPath("addungeons","textures/gui/brassheart_foundry.png");private CompoundTag state;private int selected;private int ticks;private int pickerPage;private int cardX;private int cardY;private int cardSize;private int headingY;private int partyX;private int partyWidth;
 /**
  * picking turns the four party rows into an invite picker, confirmLeave arms the two-click leave,
  * and names and checks hold one widget per row so list index equals slot.
  */
 private int rowHeight;private int rowGap;private boolean picking;private boolean confirmLeave;private Button previous;private Button next;private Button settings;private Button start;private InstanceUi.Frame frame; private final List<Button> names=new ArrayList<>();private final List<InstanceUi.ReadyButton> checks=new ArrayList<>();
 /**
  * With no choices, selectedId falls back to the built-in foundry id, so actions and the card
  * still have an id to use.
  */
 public DungeonScreen(CompoundTag state){super(Component.literal("Instanced Content"));update(state);} private ListTag list(String key){return state.getList(key,Tag.TAG_COMPOUND);} private String selectedId(){return list("Choices").isEmpty()?"builtin:brassheart_foundry":list("Choices").getCompound(selected).getString("Id");}
 /**
  * Clamps selected into range, giving 0 for an empty list, then lets a server-pinned dungeon win:
  * the active run when locked, otherwise the party's dungeon; a locked run also closes the picker.
  */
 public void update(CompoundTag data){state=data;selected=Math.min(selected,Math.max(0,list("Choices").size()-1));String pinned=state.getBoolean("Locked")?state.getString("ActiveId"):state.getBoolean("Party")?state.getString("PartyDungeon"):"";for(int i=0;i<list("Choices").size();i++)if(list("Choices").getCompound(i).getString("Id").equals(pinned))selected=i;if(state.getBoolean("Locked"))picking=false;refresh();}
 private Button button(String label,int x,int y,int w,int h,Button.OnPress action){return addRenderableWidget(InstanceUi.button(label,x,y,w,h,action));}
 /**
  * Sizes derive from the frame; for example, a frame 200 high puts headingY at y+max(35,44)=y+44,
  * and rowHeight stays within 14..26 so four rows fit below the card.
  */
 protected void init(){frame=InstanceUi.frame(width,height,false);headingY=frame.y()+Math.max(35,(int)(frame.height()*0.22));cardX=frame.x()+(int)(frame.width()*0.096);cardY=headingY+15;cardSize=Math.min((int)(frame.width()*0.33),frame.bottom()-cardY-15);partyX=frame.x()+(int)(frame.width()*0.595);partyWidth=(int)(frame.width()*0.305);rowHeight=Math.max(14,Math.min(26,(frame.bottom()-cardY-41)/4));rowGap=4;names.clear();checks.clear();button("X",frame.x()+frame.width()-24,frame.y()+7,20,20,b->onClose());settings=button("Server Config",frame.x()+frame.width()-120,frame.y()+7,92,20,b->send("config",selectedId()));settings.visible=state.getBoolean("ConfigAccess");
 // Row i sits at cardY+2+i*(rowHeight+rowGap), with its 18-pixel ready box centred vertically
 // beside it; the cast needs InstanceUi.button to return a FlatButton.
 previous=button("<", cardX-18,headingY-2,16,13,b->choose(-1));next=button(">", cardX+cardSize+2,headingY-2,16,13,b->choose(1));for(int i=0;i<4;i++){int slot=i;int y=cardY+2+i*(rowHeight+rowGap);checks.add(addRenderableWidget(new InstanceUi.ReadyButton(partyX-25,y+(rowHeight-18)/2,18,b->check(slot))));Button row=button("",partyX,y,partyWidth,rowHeight,b->slot(slot));((InstanceUi.FlatButton)row).readableWhenDisabled=true;names.add(row);}int bottom=cardY+2+4*(rowHeight+rowGap)+2;
 // Start goes under the rows but no lower than 25 above the frame bottom; choose clamps selected
 // and, in a party, reports the new choice so the server holds the shared dungeon.
 int startWidth=Math.max(80,partyWidth*2/3);start=button("Start",partyX+(partyWidth-startWidth)/2,Math.min(frame.bottom()-25,bottom),startWidth,20,b->start());refresh();}private void choose(int amount){selected=Math.max(0,Math.min(list("Choices").size()-1,selected+amount));if(state.getBoolean("Party"))send("select",selectedId());confirmLeave=false;refresh();}
 /**
  * When solo, only the row 1 box acts, declining the first pending invite; in a party, only your
  * own row's box sends a ready toggle.
  */
 private boolean own(CompoundTag member){return minecraft!=null&&minecraft.player!=null&&member.getString("Id").equals(minecraft.player.getStringUUID());}private void check(int slot){if(!state.getBoolean("Party")){if(slot==1&&!list("Invites").isEmpty())send("decline",list("Invites").getCompound(0).getString("Id"));return;}if(slot<list("Members").size()&&own(list("Members").getCompound(slot)))send("ready","");}
 /* While picking, rows 0-2 show online players and row 3 pages through them. */
 private void slot(int index){if(picking){int candidate=pickerPage*3+index;if(index==3){pickerPage=(pickerPage+1)%Math.max(1,(list("Online").size()+2)/3);refresh();return;}if(candidate>=list("Online").size())return;String target=list("Online").getCompound(candidate).getString("Id");String dungeon=selectedId();if(!state.getBoolean("Party"))send("create","");send("select",dungeon);send("invite",target);picking=false;refresh();return;}
 // In the picker, row 3 cycles over (online+2)/3 pages, so 7 players give 3 pages and page 2 wraps
 // to 0. A solo invite sends create before select and invite. Outside the picker, your own row
 // leaves the party and a leader's click on another row kicks that member. The solo row 1 accepts
 // an invite, and any other row opens the picker. While locked, start needs two clicks before it
 // sends leave.
 if(state.getBoolean("Party")&&index<list("Members").size()){CompoundTag member=list("Members").getCompound(index);if(own(member))send("party_leave","");else if(state.getBoolean("Leader"))send("kick",member.getString("Id"));return;}if(!state.getBoolean("Party")&&index==1&&!list("Invites").isEmpty()){send("accept",list("Invites").getCompound(0).getString("Id"));return;}picking=true;pickerPage=0;refresh();}private void start(){if(picking){picking=false;refresh();return;}if(state.getBoolean("Locked")){if(!confirmLeave){confirmLeave=true;refresh();return;}send("leave","");onClose();return;}send("enter",selectedId());onClose();}
 /**
  * The early return covers update being called from the constructor before init has built the
  * widgets. Because && binds tighter, Start is always active while picking or locked; otherwise it
  * needs not busy and either solo, or leader with AllReady. At 20 client ticks a second, tick asks
  * for a fresh snapshot about once a second.
  */
 private void refresh(){if(start==null)return;boolean party=state.getBoolean("Party");boolean locked=state.getBoolean("Locked");boolean busy=state.getBoolean("PartyBusy");boolean leader=state.getBoolean("Leader");previous.active=selected>0&&!locked&&!busy&&(!party||leader);next.active=selected+1<list("Choices").size()&&!locked&&!busy&&(!party||leader);settings.visible=state.getBoolean("ConfigAccess");int memberCount=party?list("Members").size():1;for(int i=0;i<4;i++){Button name=names.get(i);InstanceUi.ReadyButton check=checks.get(i);check.visible=!picking;check.checked=false;check.active=false;if(picking){int candidate=pickerPage*3+i;name.active=i==3?list("Online").size()>3:candidate<list("Online").size();name.setMessage(Component.literal(i==3?"More >":candidate<list("Online").size()?list("Online").getCompound(candidate).getString("Name"):"No players"));InstanceUi.tip(name,i==3?"Show more available players":"Send an invitation");}else{if(i<memberCount){CompoundTag member=party?list("Members").getCompound(i):new CompoundTag();boolean self=!party||own(member);name.setMessage(Component.literal(party?member.getString("Name"):minecraft!=null&&minecraft.player!=null?minecraft.player.getGameProfile().getName():"You"));name.active=party&&!locked&&!busy&&(self||leader);InstanceUi.tip(name,self?party?"Leave party":"Your player":leader?"Remove this party member":member.getBoolean("Leader")?"Party leader":"Party member");check.checked=party?member.getBoolean("Ready"):true;check.active=party&&self&&!locked&&!busy;InstanceUi.tip(check,self?"Toggle your readiness":"This member's readiness");}else if(!party&&i==1&&!list("Invites").isEmpty()){name.setMessage(Component.literal("Join "+list("Invites").getCompound(0).getString("Name")));name.active=!locked;InstanceUi.tip(name,"Accept this invitation");check.setMessage(Component.literal("X"));check.active=!locked;InstanceUi.tip(check,"Decline this invitation");}else{name.setMessage(Component.literal("Invite"));name.active=!locked&&!busy&&(!party||leader)&&state.getBoolean("CanInvite");InstanceUi.tip(name,"Choose an available player");}if(party||i!=1||list("Invites").isEmpty())check.setMessage(Component.empty());}}start.setMessage(Component.literal(picking?"Cancel":locked?confirmLeave?"Confirm leave":"Leave":"Start"));start.active=picking||locked||!busy&&(!party||leader&&state.getBoolean("AllReady"));InstanceUi.tip(start,locked?"Leaving ends the shared run and restores everyone's belongings":picking?"Return to your party":"Start the selected instance once everyone is ready");}private void send(String action,String value){PacketDistributor.sendToServer(new DungeonNetwork.Action(action,value));}public void tick(){if(++ticks%20==0)send("refresh",selectedId());}public boolean isPauseScreen(){return false;}
 /**
  * The heading scale stays between 0.75 and 1; for a 200-wide name on a 104 card it is 0.75, 150
  * still exceeds 100, so the name is cut to about 133 scaled pixels minus the ellipsis.
  */
 public void render(GuiGraphics g,int mx,int my,float delta){InstanceUi.background(g,frame,title.getString());String name=list("Choices").isEmpty()?"No instances":list("Choices").getCompound(selected).getString("Name");float scale=Math.max(.75f,Math.min(1f,(cardSize-4)/(float)Math.max(1,font.width(name))));String heading=name;if(font.width(name)*scale>cardSize-4)heading=font.plainSubstrByWidth(name,(int)((cardSize-4)/scale)-font.width("\u2026"))+"\u2026";g.pose().pushPose();g.pose().translate(cardX+cardSize/2f,headingY,0);g.pose().scale(scale,scale,1);g.drawString(font,heading,-font.width(heading)/2,0,InstanceUi.TEXT,false);g.pose().popPose();
 // The foundry card stacks its 10-pixel lines at the bottom over a dark band, while other cards
 // centre them with lines*5. The server message is clipped below the frame, and the widgets are
 // drawn last so they sit above the card.
 g.fill(cardX,cardY,cardX+cardSize,cardY+cardSize,InstanceUi.PANEL);boolean foundry=selectedId().equals("builtin:brassheart_foundry");if(foundry)g.blit(FOUNDRY_PREVIEW,cardX,cardY,cardSize,cardSize,0,0,1024,1024,1024,1024);List<FormattedCharSequence> lines=font.split(Component.literal(name),Math.max(10,cardSize-14));int y=foundry?cardY+cardSize-lines.size()*10-3:cardY+cardSize/2-lines.size()*5;if(foundry)g.fill(cardX,y-3,cardX+cardSize,cardY+cardSize,0xD00C0B23);for(FormattedCharSequence line:lines){g.drawString(font,line,cardX+(cardSize-font.width(line))/2,y,InstanceUi.TEXT,false);y+=10;}g.drawString(font,picking?"Invite player":"Party ("+(state.getBoolean("Party")?list("Members").size():1)+" / 4)",partyX,headingY,InstanceUi.TEXT,false);if(!state.getString("Message").isEmpty())g.drawString(font,font.plainSubstrByWidth(state.getString("Message"),frame.width()-16),frame.x()+8,frame.bottom()+4,0xFFFFCF8A,false);for(Renderable widget:renderables)widget.render(g,mx,my,delta);}}
