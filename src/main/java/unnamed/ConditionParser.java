/*
 * Evaluates a condition string to true or false by operator-precedence parsing. evaluate walks the
 * characters, and readToken turns each operand into an int through resolveToken, which reads game
 * state from the GameEngine context and ResourceCache. The precedence table decides whether the
 * next operator is pushed onto opStack or the top one is applied to operands on stack. Any value
 * above zero counts as true, and comparisons and logic push 1 or 0. Position and stacks live in
 * fields, so one instance evaluates one expression at a time.
 */
package unnamed;

public final class ConditionParser
{
		private String expr;
		private IntStack stack;
		private IntStack opStack;
		public GameEngine context;
		private final String operators;
		/**
		 * Rows are indexed by the operator on top of opStack and columns by the incoming operator,
		 * both by position in operators.
		 */
		private final byte precedence[][];
		private int pos;
		private int end;

		public ConditionParser(GameEngine context)
		{
				this.opStack=new IntStack(20);
				this.stack=new IntStack(20);
				// Any character outside this string starts an operand; '#' also stands in for the
				// end of input.
				this.operators="><=&|!()#";
				// '<' shifts the operator, '>' reduces, '=' matches a bracket pair, 'E' is a syntax error
				byte table[][];
				(table=new byte[9][9])[0]=new byte[]{'>', '>', '>', '>', '>', '<', '<', '>', '>'};
				table[1]=new byte[]{'>', '>', '>', '>', '>', '<', '<', '>', '>'};
				table[2]=new byte[]{'<', '<', '>', '<', '<', '<', '<', '>', '>'};
				table[3]=new byte[]{'<', '<', '>', '>', '>', '<', '<', '>', '>'};
				table[4]=new byte[]{'<', '<', '>', '>', '>', '<', '<', '>', '>'};
				table[5]=new byte[]{'>', '>', '>', '>', '>', '<', '<', '>', '>'};
				table[6]=new byte[]{'<', '<', '<', '<', '<', '<', '<', '=', 'E'};
				table[7]=new byte[]{'>', '>', '>', '>', '>', '>', 'E', '>', '>'};
				table[8]=new byte[]{'<', '<', '<', '<', '<', '<', '<', 'E', '='};
				this.precedence=table;
				this.context=context;
		}

		/**
		 * Reads a run of letters, digits, '[', ']' and ',' as one token, so "item[3,2]" is read
		 * whole. The first character is always taken, so "-1" reads as a number and every
		 * character moves the reading on.
		 */
		private int readToken()
		{
				int start=this.pos;
				char c;
				for(c=this.expr.charAt(this.pos); 
						(this.pos<=this.end)
						&&((this.pos==start)||((('a'<=c)
						&&(c<='z'))
						||(('A'<=c)
						&&(c<='Z')))
						||((('0'<=c)
						&&(c<='9'))
						||((c=='[')
						||((c==']')
						||(c==',')))))
						&&(++this.pos<=this.end);
						c=this.expr.charAt(this.pos));
				return this.resolveToken(this.expr, start, this.pos);
		}

		/**
		 * start and t bound the token, with t exclusive. Prefixes are matched only at start, so
		 * "choiceX" still reads choice. Prefixed forms read game state, and anything else is
		 * parsed as a number.
		 */
		private int resolveToken(String s, int start, int t)
		{
				int rtnValue;
				// "event[7]" asks ResourceCache.isStateSet with 7 and yields 1 or 0.
				if(s.indexOf("event[", start) == start){
						int idx = s.indexOf(']', start+=6);
						if( ResourceCache.isStateSet( DataUtil.parseInt(s, start, idx) ) ){
								return 1;
						}
						return 0;
				}
				if(s.indexOf("item[", start)==start){
						int i = s.indexOf(']', start+=5);
						// The comma splits the two numbers: "item[5,2]" passes 5 and 2 to
						// hasItemAtLeast.
						int j = s.indexOf(",", start);				
						if(ResourceCache.hasItemAtLeast(DataUtil.parseInt(s, start, j), DataUtil.parseInt(s, j+1, i))){
								return 1;
						}
						return 0;
				}
				if(s.indexOf("choice", start)==start){ 
						return this.context.choice;
				}
				if(s.indexOf("result", start)==start){
						return this.context.smsStatus;
				}
				if(s.indexOf("money", start)==start){
						return this.context.money;
				}
				// status[n] reads sprite 0 of the scene: 0 is rotation, 1 and 2 are the previous
				// tile column and row, 3 and 4 are the current ones, and any other n gives -1.
				if(s.indexOf("status[", start)==start){
						int i=s.indexOf(']', start+=7);
						i=DataUtil.parseInt(s, start, i);
						if(i==0){
								rtnValue=this.context.scene.getSpriteById(0).rotation;
						}else if(i==1){
								rtnValue=this.context.scene.getSpriteById(0).prevTileCol;
						}else if(i==2){
								rtnValue=this.context.scene.getSpriteById(0).prevTileRow;
						}else if(i==3){
								rtnValue=this.context.scene.getSpriteById(0).tileCol;
						}else if(i==4){
								rtnValue=this.context.scene.getSpriteById(0).tileRow;
						}else{
								rtnValue=-1;
						}
						return rtnValue;
				}
				// Plain operands such as "3" or "-1" are parsed from start up to t.
				return DataUtil.parseInt(s, start, t);
		}


		public final boolean evaluate(String expr)
		{
				this.expr=expr;
				this.pos=0;
				this.end=expr.length()-1;
				this.stack.clear();
				this.opStack.clear();
				// '#' is the bottom marker; the result is ready once input is used up and only it
				// remains.
				this.opStack.push('#');
				while(true){
						if((this.pos>this.end)&&(this.opStack.peek()=='#')){
								return this.stack.pop()>0;
						}
						int opIdx;
						// Past the end, '#' is fed as the incoming operator so pending operators
						// are reduced before the final check.
						char c=(this.pos<=this.end)?this.expr.charAt(this.pos):'#';
						if((opIdx=this.operators.indexOf(c))<0){
								this.stack.push(this.readToken());
								continue;
						}
						int topIdx=this.operators.indexOf(this.opStack.peek());
						// A shift consumes the operator character, while a reduce leaves pos in
						// place so the same incoming operator is compared again with the new top.
						switch(this.precedence[topIdx][opIdx]){
						case '<':
								this.opStack.push(c);
								++this.pos;
								break;
						case '>':
						  int op=this.opStack.pop();
							int a=0;
							int b=0;
							// '!' is unary, so only one operand is popped. Binary operators pop
							// the right operand a first, then the left b, so "3<5" tests 3<5.
							if(op!='!'){
									a=this.stack.pop();
							}
							b=this.stack.pop();
							switch(op){
							case '<':
								b=(b<a)?1:0;
								break;
							case '=':
								b=(b==a)?1:0;
								break;
							case '>':
								b=(b>a)?1:0;
								break;
							case '!':
								if(b<=0){
									b=1;
								}else{
									b=0;
								}
								break;
							case '&':
								if((b>0)&&(a>0)){
									b=1;
								}else{
									b=0;
								}
								break;
							case '|':
								if((b<=0)&&(a<=0)){
									b=0;
								}else{
									b=1;
								}
							}
							this.stack.push(b);
							break;
						// A matched bracket pair is dropped without producing a value.
						case '=':
								this.opStack.pop();
								++this.pos;
								break;
						case 'E':
								return false;
						default:
								continue;
						}
				}
		}
}
