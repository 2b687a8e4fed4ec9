package org.teldano.ocmg.base;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Reply to one request, kept as a list of fragment lists in the order received.
 */
public class Reply {
	
	/** ID number of corresponding request. */
	private int requestId;
		
	/** List with list of reply fragments. */
	private List<List<ReplyFragment>> fragments;
	
	/** Creates reply without data. */
	Reply(int requestId){
		this.requestId=requestId;
		fragments=new LinkedList<List<ReplyFragment>>();
	}
	
	/** Returns ID number of corresponding request. */
	int getRequestId() {
		return requestId;
	}
	
	/** Adds list of reply fragments. */
	void addFragments(List<ReplyFragment> replyFragments) {
		fragments.add(replyFragments);
	
	}
	
	/* Return list of list of fragments*/
	public List<List<ReplyFragment>> getFragmentsList(){
		return fragments;
	}
	
	/** 
	 * Returns ReplyFragment object corresponding to given coordinates.
	 */
	public ReplyFragment getFragment(
			int firstCount,
			int first,
			int secondCount,
			int second)
	throws MonitorException{
		
		// The shape must match exactly: the outer size equals firstCount and the chosen inner
		// list's size equals secondCount. For example, (1,0,3,2) returns the third fragment of the
		// only list. Any mismatch or bad index gives code -1001.
		try{
			if (fragments.size()!=firstCount) throw new MonitorException("Invalid reply.", -1001);
			List<ReplyFragment> seq=fragments.get(first);
			if (seq.size()!=secondCount) throw new MonitorException("Invalid reply.", -1001);
			return seq.get(second);
		} catch (IndexOutOfBoundsException e) {
			throw new MonitorException("Invalid reply.", -1001);
		}
	}

	/** Shows reply data on stdout. */
	public void show()
	{	
		List<List<ReplyFragment>> seq = getFragmentsList();
		int size1 = seq.size();
		for (int i = 0; i < size1; i++) {
			List<ReplyFragment> cell=seq.get(i);
			int size2=cell.size();
			for (int j = 0; j < size2; j++) {
				ReplyFragment cell2=cell.get(j);
				System.out.println("    Element " + i + ":" + j);
				System.out.print("       " + cell2.getObjList() + " | " + cell2.getStatus() + " | ");
				// Parsed tokens are printed only for status 0. Otherwise the raw result text is
				// printed.
				if (cell2.getStatus() == ReplyFragment.STATUS_OK)
					showTokens(cell2.getTokens());
				else System.out.print(cell2.getResult());
				System.out.println();
			}
		}

	}
	
	@SuppressWarnings("unchecked")
	/** Prints token list. */
	private static void showTokens(List tokens)
	{
		if (tokens == null)
		{
			System.out.print("???");
			return;
		}
		int size = tokens.size();
		for (Iterator i = tokens.iterator(); i.hasNext();)
		{
			Object token = i.next();
			if (token instanceof List)
			{
				System.out.print("[");
				showTokens((List)token);
				System.out.print("]");
			} else
			if (token instanceof String)
				System.out.print("\"" + token + "\"");
			else
				System.out.print(token);
			// Commas go between elements only, never after the last one.
			if (size-- > 1)
				System.out.print(",");
		}

	}

}
