/*
 * Drives a MapObject's stepping on the map. onStart picks a facing from the direction keys, or
 * reverses an actor that is turning back, and arms one step. canStep refuses every step and may
 * trigger the blocking sprite. initTile resets flags and the encounter timer. onStop then checks
 * the tile for an interaction or an encounter.
 */
package unnamed;

public final class WalkState extends MoveController
{
		public WalkState(GameEngine context)
		{
				super(context);
		}

		/**
		 * Every attempted step is refused; a non-negative blockingId only triggers that sprite,
		 * facing opposite to the actor (facing+2 mod 4 of four directions).
		 */
		public final boolean canStep(MapObject actor, int blockingId)
		{
				actor.blocked=true;
				actor.setSubState((byte)0);
				if(blockingId>=0){
						this.game.triggerSpriteAction(blockingId, (actor.facing+2)%4);
				}
				return false;
		}

		public final void onStart(MapObject actor)
		{
				if(actor.turningBack){
						actor.stepsLeft=1;
						actor.facing=(byte)((actor.facing+2)%4);
						actor.turningBack=false;
				}else{
						actor.stepsLeft=1;
						// Key 5 on actor 0 switches to screen 1 and takes no step.
						if((DisplayUtil.isKeyPressed(5, false))&&(actor.id==0)){
								this.game.setScreen(1, 0);
								actor.stepsLeft=0;
						}else if(DisplayUtil.isKeyPressed(0, false)){
								actor.facing=0;
						}else if(DisplayUtil.isKeyPressed(1, false)){
								actor.facing=1;
						}else if(DisplayUtil.isKeyPressed(2, false)){
								actor.facing=2;
						}else if(DisplayUtil.isKeyPressed(3, false)){
								actor.facing=3;
						}else{
								actor.stepsLeft=0;
						}
				}
				// With no step, the actor stays idle in substate 0. Otherwise substate 1, its
				// rotation and a cleared blocked flag let the step run.
				if(actor.stepsLeft==0){
						actor.setSubState((byte)0);
				}else{
						actor.setSubState((byte)1);
						actor.setRotation(actor.facing);
						actor.blocked=false;
				}
		}

		public final boolean initTile(MapObject actor)
		{
				actor.turningBack=false;
				actor.blocked=true;
				this.game.resetEncounterTimer();
				return super.initTile(actor);
		}

		public final void onStop(MapObject actor)
		{
				// Only a step started by onStart has blocked cleared, and setting it here makes
				// repeat calls do nothing. An interaction at the tile clears the pending keys;
				// otherwise an encounter check runs.
				if(!actor.blocked){
						actor.blocked=true;
						if(this.game.interactAt(actor.tileCol, actor.tileRow)){
								DisplayUtil.resetKeys();
						}else{
								this.game.checkEncounter();
						}
				}
		}
}
