/**
 * Configures the shared game shell for this title with image and text resource ids, the record
 * store name, the colour scheme and the app id, and allows every slot.
 */
public class DCBrainEnergy extends GameScreen2{
	public final void onStart() {
		logoImageId=0x1000a;
		linkTitleImageId=0x10010;
		linkImageId=-1;
		recordName="bj2energy";
	topColor=0x376e;
	midColor=0x1a83cd;
	bottomColor=0x60e7ff;
	accentColor=0x81f2ff;
	shadowColor=0x44f98;
	endColor=0x5fe5fe;
	startColor=0x376e;
	extraCount=0;
	extraTimer=0;
	lightColor=0x9ffa30;
	darkColor=0x9ffa30;
	panelColor=0x2d6713;

	whiteColor=0xffffff;




		titleKey=214;
		smsKey=235;
		linkTitleKey=17;
		linkTextKey=237;
		appId="1002";
		darkTheme=false;
	}
	public final boolean isSlotAllowed(int slot){return true;}
}
