public class DCBrainEnergy extends GameScreen2{
	public final void onStart() {
		backgroundColor=0x1000a;
		textColor=0x10010;
		defaultIndex=-1;
		gameName="bj2energy";
	accentColor=0x376e;
	borderColor=0x1a83cd;
	fillColor=0x60e7ff;
	shadowColor=0x81f2ff;
	gridColor=0x44f98;
	barColor=0x5fe5fe;
	highlightColor=0x376e;
	minValue=0;
	offset=0;
	labelColor=0x9ffa30;
	valueColor=0x9ffa30;
	dimColor=0x2d6713;

	whiteColor=0xffffff;




		cardWidth=214;
		cardHeight=235;
		margin=17;
		spacing=237;
		appId="1002";
		visible=false;
	}
	public final boolean isSlotAllowed(int slot){return true;}
}
