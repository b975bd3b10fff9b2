package cat.game;

import java.util.Random;

import cat.screen.BaseScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Popup{
	private GameScreen game;
	private byte mode;    // popup mode
	private byte data[];  //the popup data, three bytes per panel frame
	private static Random random=new Random();  //shared random source
	private int frameCount;    // for animation
	private int frame;    // for indicate the frame
	
	//for input label
	private int len; //the length of input number
	private byte input[];
	private int wrongCount;
	
	public Popup(GameScreen game,byte m,byte d[]){
		this.game=game;
		mode=m;
		data=d;
		
		if(m==0){//animation popup
			// Three bytes per panel frame, so a 9-byte array gives 3 frames.
			frameCount=d.length/3;
			frame=0;
		}
		
		if(m==1){//keyboard input 
			startKeypad();
		}
		
		if(m==2){//picture
			startPicture();
		}
	}
	//----------for keyboard input started ----------
	private void startKeypad(){
		input=new byte[4];
		len=0;
		wrongCount=0;
		
		game.switchStage(100);
	}
	//----------for keyboard input ended ----------
	
	//----------for picture ----------
	private void startPicture(){
		game.textIndex=-1;
		game.switchStage(101);
	}
	
	//handle a key press, returns true when the popup is done
	public boolean onKey(int key){
		// Key -7 shows the next slide in mode 0 and ends the popup after the last one; in other
		// modes it closes the popup at once.
		if(key==BaseScreen.KEY_SOFT_RIGHT){
			if(mode==0){//slide popup
				frame++;
				if(frame<frameCount){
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
					if(i>=len || GameData.code[i]!=input[i]) {
						same=false;
						wrongCount++;
						break;
					}
				}
				
				if(!same){
					// The count is never reset on a wrong entry, so the third wrong code ends the
					// popup with the failure flags set.
					if(wrongCount>2){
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
						input[len]=(byte)(key-Canvas.KEY_NUM0);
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
			game.paintSlide(g,data[frame*3+1],data[frame*3],data[frame*3+2]);
		}else if(mode==1){
			game.paintKeypad(g,30,29,len);
		}else if(mode==2){
			game.paintPicture(g);
		}
		
		return false;
	}
	
	//-----random selection---------
	public byte randomByte(int bound){
		int value=random.nextInt();
		if(value<0){
			value=-(value+1);//get a non-negative number, also for the minimum int
		}
		value%=bound;
		return (byte)value;
	}
	
	public byte getMode(){
		return mode;
	}
	
	public byte getFirstByte(){
		return data[0];
	}
}
