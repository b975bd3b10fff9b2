package cat.game;

import java.util.Random;

import cat.screen.BaseScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Popup{
	private GameScreen goGame;
	private byte mode;    // popup mode
	private byte data[];  //the popup data, three bytes per panel frame
	private static Random rG=new Random();  //shared random source
	private int times;    // for animation
	private int frame;    // for indicate the frame
	
	//for input label
	private int len; //the length of input number
	private byte myInput[];
	private int wrongTime;
	
	public Popup(GameScreen gg,byte m,byte d[]){
		goGame=gg;
		mode=m;
		data=d;
		
		if(m==0){//animation popup
			// Three bytes per panel frame, so a 9-byte array gives 3 frames.
			times=d.length/3;
			frame=0;
		}
		
		if(m==1){//keyboard input 
			restart();
		}
		
		if(m==2){//splash
			begin();
		}
	}
	//----------for keyboard input started ----------
	private void restart(){
		myInput=new byte[4];
		len=0;
		wrongTime=0;
		
		goGame.switchStage(100);
	}
	//----------for keyboard input ended ----------
	
	//----------for splash ----------
	private void begin(){
		goGame.textIndex=-1;
		goGame.switchStage(101);
	}
	
	//handle a key press, returns true when the popup is done
	public boolean onKey(int key){
		// Key -7 shows the next slide in mode 0 and ends the popup after the last one; in other
		// modes it closes the popup at once.
		if(key==BaseScreen.KEY_SOFT_RIGHT){
			if(mode==0){//slide popup
				frame++;
				if(frame<times){
					return false;
				}else{
					return true;
				}
			}else{//all of other popup, just 'exit'
				return true;
			}
		}
		
		if(mode==1){//keyboard input		
			if(key==BaseScreen.KEY_SOFT_LEFT){//check the entered code
				boolean same=true;
				for(int i=0;i<4;i++){
					if(i>=len || GameData.code[i]!=myInput[i]) {
						same=false;
						wrongTime++;
						break;
					}
				}
				
				if(!same){
					// The count is never reset on a wrong entry, so the third wrong code ends the
					// popup with the failure flags set.
					if(wrongTime>2){
						//too many wrong tries
						GameScreen.flags[22]=0;
						GameScreen.flags[23]=100;
						GameScreen.flags[24]=100;
						return true;
					}else{
						//password input wrong, number reset
						len=0;
						return false;
					}
				}else{
					GameScreen.flags[22]=100;
					GameScreen.flags[23]=100;
					GameScreen.flags[24]=0;
					
					if(GameScreen.flags[26]==0){//not active yet
						//active flag 25
						GameScreen.flags[25]=1;
					}
					return true;
				}
			}else{// input is from 0~9 include backspace
				// Key 35 erases the last digit and does nothing when no digit has been typed.
				if(key==Canvas.KEY_POUND){
					if(len!=0){
						len--;
					}
				}else if(len!=4){
					// Key codes 48 to 57 are stored as digit values, so key 55 stores 7.
					if(key>=Canvas.KEY_NUM0 && key<=Canvas.KEY_NUM9){
						myInput[len]=(byte)(key-Canvas.KEY_NUM0);
						len++;
					}
				}
			}
			return false;
		}
		
		return false;
	}
		
	public boolean render(Graphics g){//draw the popup, always returns false
		if(mode==0){	
			// Each frame reads its three bytes as data[f*3+1], data[f*3], data[f*3+2], in that
			// argument order.
			goGame.paintSlide(g,data[frame*3+1],data[frame*3],data[frame*3+2]);
		}else if(mode==1){
			goGame.paintKeypad(g,30,29,len);
		}else if(mode==2){
			goGame.paintPicture(g);
		}
		
		return false;
	}
	
	//-----random selection---------
	public byte randomByte(int left){
		int gb=rG.nextInt();
		if(gb<0){
			gb=-(gb+1);//get a non-negative number, also for the minimum int
		}
		gb%=left;
		return (byte)gb;
	}
	
	public byte getMode(){
		return mode;
	}
	
	public byte getFirstByte(){
		return data[0];
	}
}
