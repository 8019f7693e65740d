package com.fs.arpg;

/**
 * The test of a conditional script jump (script commands 12 and 13): parse reads it from the
 * script, evaluate gives 1 when it holds and 0 when not.
 *
 * Layout (ByteStreamReader: big-endian, strings as UTF): byte termCount, byte mode (0 = every term
 * must hold, 1 = one term is enough), then termCount terms: byte kind, the subject, byte operator,
 * string operand.
 * Kinds and subjects: 0 = game variable (string name, aliases apply), 1 = quest state (short quest
 * id; 0 not accepted, 1 in progress, 2 finished, 3 failed), 2 = count of an item the player holds
 * (short item id).
 * Operators: 0 ==, 1 !=, 2 <, 3 <=, 4 >, 5 >=.
 * The operand is a number when it begins with a digit or '-', otherwise the name of a game
 * variable whose value is compared.
 * No terms: the condition holds.
 */
public final class Condition {
	private boolean any;
	private int[] kinds;
	private String[] names;
	private short[] ids;
	private int[] operators;
	private String[] operands;

	public Condition() {
	}

	public final void parse(ByteStreamReader reader) {
		int count = reader.readByte() & 0xff;
		any = reader.readByte() == 1;
		kinds = new int[count];
		names = new String[count];
		ids = new short[count];
		operators = new int[count];
		operands = new String[count];
		for (int i = 0; i < count; i++) {
			kinds[i] = reader.readByte();
			if (kinds[i] == 0) {
				names[i] = reader.readString();
			} else {
				ids[i] = reader.readShort();
			}
			operators[i] = reader.readByte();
			operands[i] = reader.readString();
		}
	}

	public final int evaluate() {
		int count = kinds.length;
		if (count == 0) {
			return 1;
		}
		for (int i = 0; i < count; i++) {
			boolean holds = compare(subjectValue(i), operators[i], operandValue(operands[i]));
			if (holds && any) {
				return 1;
			}
			if (!holds && !any) {
				return 0;
			}
		}
		// all terms held (every-mode) or none did (any-mode)
		return any ? 0 : 1;
	}

	private int subjectValue(int i) {
		switch (kinds[i]) {
		case 0:
			return Game.getVar(ScriptInterpreter.resolveAlias(names[i]));
		case 1: {
			BagEntry quest = AchievementTracker.getInstance().get(ids[i]);
			if (quest == null || !quest.accepted) {
				return 0;
			}
			if (quest.failed) {
				return 3;
			}
			return quest.isFinished() ? 2 : 1;
		}
		case 2:
			return Game.player == null ? 0 : Game.player.getItemAmount(ids[i]);
		default:
			return 0;
		}
	}

	private static int operandValue(String operand) {
		if (operand.length() > 0) {
			char c = operand.charAt(0);
			if (Character.isDigit(c) || c == '-') {
				return Integer.parseInt(operand);
			}
		}
		return Game.getVar(ScriptInterpreter.resolveAlias(operand));
	}

	private static boolean compare(int a, int operator, int b) {
		switch (operator) {
		case 0:
			return a == b;
		case 1:
			return a != b;
		case 2:
			return a < b;
		case 3:
			return a <= b;
		case 4:
			return a > b;
		case 5:
			return a >= b;
		default:
			return false;
		}
	}
}
