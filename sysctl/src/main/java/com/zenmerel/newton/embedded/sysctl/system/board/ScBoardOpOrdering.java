/*
 * Discovers the board's connectors and wires them together. init traces every block-to-event
 * network to the external and internal networks that its ot_blk and it_evt streams pass to. A
 * NetworkUB peer becomes a UCC connector and a NetworkUxB peer becomes the single USB connector; a
 * framework connector is added when a MEE network exists. Each connector's or_evt stream is then
 * registered in links, and bind maps every branch of a connector's internal MEE network to the
 * connector owning that branch's stream. disableRedundantLinks, called afterwards, turns off
 * branches according to disableTest.
 */
package com.zenmerel.newton.embedded.sysctl.system.board;

import com.google.common.collect.ImmutableList;
import com.renrofen.tan.context.impl.Context;
import com.renrofen.tan.explain.ExceptionDescription;
import com.renrofen.tan.explain.Explain;
import com.zenmerel.newton.embedded.sysctl.SysCtlException;
import com.zenmerel.newton.embedded.sysctl.cmp.network.Network;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nbe.NetworkBE;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nbe.NetworkBEType;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nil.NetworkNil;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nil.NetworkNilType;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nmee.NetworkMEE;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nmee.NetworkMEEType;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nub.NetworkUB;
import com.zenmerel.newton.embedded.sysctl.cmp.network.nuxb.NetworkUxB;
import com.zenmerel.newton.embedded.sysctl.cmp.stream.Stream;
import com.zenmerel.newton.embedded.sysctl.message.event.ScNetworkID;
import com.zenmerel.newton.embedded.sysctl.system.connector.ScConnectorBase;
import com.zenmerel.newton.embedded.sysctl.system.connector.ScConnectorFW;
import com.zenmerel.newton.embedded.sysctl.system.connector.ScConnectorID;
import com.zenmerel.newton.embedded.sysctl.system.connector.ScConnectorUCC;
import com.zenmerel.newton.embedded.sysctl.system.connector.ScConnectorUSB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class ScBoardOpOrdering extends Context.Operation<ScBoard>
{
	private ScBoard                        board;
	private ScConnectorFW                  conFW;
	/**
	 * Every connector in discovery order: UCC and USB connectors in NetworkBE component order,
	 * then the framework connector.
	 */
	private List<ScConnectorBase>          cons = new ArrayList<>( );
	private List<ScConnectorUCC>           conUCCs = new ArrayList<>( );
	private ScConnectorUSB                 conUSB;
	/**
	 * Maps each connector's or_evt stream to that connector; bind uses it to resolve branch
	 * targets.
	 */
	private Map<Stream, ScConnectorBase>   links = new HashMap<>( );

	ScBoardOpOrdering( )
	{
	}

	public ScConnectorFW connectorFW( )
	{
		return conFW;
	}

	/**
	 * Linear search that returns null when no UCC connector has the given ID.
	 */
	public ScConnectorUCC connectorUCC( ScConnectorID id )
	{
		for ( ScConnectorUCC conUCC : conUCCs )
		{
			if ( conUCC.id( ) == id )
				return conUCC;
		}
		return null;
	}

	public List<ScConnectorUCC> connectorUCCs( )
	{
		return conUCCs;
	}

	public ScConnectorUSB connectorUSB( )
	{
		return conUSB;
	}

	public void disableRedundantLinks( )
	{
		for ( ScConnectorBase con : cons )
			disable( con );
	}

	/**
	 * Every branch must lead to a registered connector; the first unmatched branch throws and
	 * leaves this connector's earlier bindings in place.
	 */
	private void bind( ScConnectorBase con )
	{
		for ( NetworkMEE.Branch branch : con.netInt( ).branches( ) )
		{
			Stream stream = branch.stream( );
			ScConnectorBase other = links.get( stream );
			if ( other != null )
			{
				con.bindings( ).put( branch, other );
				continue;
			}
			ExceptionDescription ed = Explain.msg( "missing branch linkage\n!" );
			ed.msg( "\tbranch '%s' refers to unknown connector!", branch );
			throw ed.create( SysCtlException::new );
		}
	}

	private void disable( ScConnectorBase src )
	{
		for ( Map.Entry<NetworkMEE.Branch, ScConnectorBase> entry : src.bindings( ).entrySet( ) )
		{
			NetworkMEE.Branch branch = entry.getKey( );
			ScConnectorBase dst = entry.getValue( );

			if ( disableTest( src, branch, dst ) )
				branch.disable( );
		}
	}

	/**
	 * Returns true for a branch to disable; the checks run in order and the first match wins.
	 */
	private boolean disableTest( ScConnectorBase src, NetworkMEE.Branch branch, ScConnectorBase dst )
	{
		// disable any link from or to the global network
		if ( src.nid( ) == ScNetworkID.xfd_GLOBAL_NET.id( ) )
			return true;
		if ( dst.nid( ) == ScNetworkID.xfd_GLOBAL_NET.id( ) )
			return true;

		// When a USB connector exists on a non-global network, all framework-UCC and UCC-UCC
		// branches are disabled; otherwise UCC-UCC branches stay and only framework links of
		// backward UCCs are disabled.
		if ( ( conUSB != null ) && ( conUSB.nid( ) != ScNetworkID.xfd_GLOBAL_NET.id( ) ) )
		{
			// disable framework->UCC
			if ( src.id( ).isFW( ) && dst.id( ).isUCC( ) )
				return true;
			// disable UCC->framework
			if ( src.id( ).isUCC( ) && dst.id( ).isFW( ) )
				return true;
			// disable UCC->UCC
			if ( src.id( ).isUCC( ) && dst.id( ).isUCC( ) )
				return true;
		}
		else
		{
			// disable framework->UCC towards a backward UCC
			if ( src.id( ).isFW( ) && dst.id( ).isUCC( ) )
				if ( ( (ScConnectorUCC) dst ).backward )
					return true;

			// disable UCC->framework from a backward UCC
			if ( src.id( ).isUCC( ) && dst.id( ).isFW( ) )
				if ( ( (ScConnectorUCC) src ).backward )
					return true;
		}

		// A branch matched by no rule stays enabled.
		return false;
	}

	/**
	 * Follows passStream from the two named streams to their owning networks. A missing pass
	 * target or owner, or an internal network that is not a NetworkMEE, throws, while an unknown
	 * external type only warns and creates no connector.
	 */
	private void trace( NetworkBE nbe )
	{
		Stream strExtOrig = nbe.stream( "ot_blk" );
		Stream strExt = strExtOrig.info( ).passStream;

		if ( strExt == null )
		{
			ExceptionDescription ed = Explain.msg( "missing stream linkage\n!" );
			ed.msg( "\tnbe '%s' ot_blk '%s' not passing to anyone!", nbe, strExtOrig );
			throw ed.create( SysCtlException::new );
		}

		Stream strIntOrig = nbe.stream( "it_evt" );
		Stream strInt = strIntOrig.info( ).passStream;

		if ( strInt == null )
		{
			ExceptionDescription ed = Explain.msg( "missing stream linkage\n!" );
			ed.msg( "\tnbe '%s' it_evt '%s' not passing to anyone!", nbe, strIntOrig );
			throw ed.create( SysCtlException::new );
		}

		Network netExt = strExt.network( );
		if ( netExt == null )
		{
			ExceptionDescription ed = Explain.msg( "missing nework linkage\n!" );
			ed.msg( "\tstream '%s' has no parent network!", strExt );
			throw ed.create( SysCtlException::new );
		}

		Network netInt = strInt.network( );
		if ( netInt == null )
		{
			ExceptionDescription ed = Explain.msg( "missing nework linkage\n!" );
			ed.msg( "\tstream '%s' has no parent network!", strInt );
			throw ed.create( SysCtlException::new );
		}

		if ( ( netInt instanceof NetworkMEE ) == false )
		{
			ExceptionDescription ed = Explain.msg( "invalid nework type\n!" );
			ed.msg( "\tinternal-network '%s' expected to be a NetworkMEE!", netInt );
			throw ed.create( SysCtlException::new );
		}

		if ( netExt instanceof NetworkUB )
		{
			traceUB( nbe, (NetworkUB) netExt, (NetworkMEE) netInt );
			return;
		}

		if ( netExt instanceof NetworkUxB )
		{
			traceUxB( nbe, (NetworkUxB) netExt, (NetworkMEE) netInt );
			return;
		}

		// Such a NetworkBE gets no entry in cons or links, so any branch leading to its stream
		// fails in bind.
		board.warn( "unknown net '%s' linked to nbe '%s'", netExt, nbe );
	}

	/**
	 * Pairs nil network z1_nfw with MEE network z2_nmee; the nil lookup runs outside the try, so
	 * its failure propagates.
	 */
	private void traceFW( )
	{
		NetworkNilType ntExt = board.componentType( NetworkNilType.class );
		NetworkNil netExt = ntExt.find( "z1_nfw" );

		NetworkMEE netInt;
		try
		{
			NetworkMEEType ntInt = board.componentType( NetworkMEEType.class );
			netInt = ntInt.find( "z2_nmee" );
		}
		catch ( SysCtlException e )
		{
			// without a MEE network there is no framework connector
			return;
		}

		ScConnectorFW fw = new ScConnectorFW( netExt, netInt );
		cons.add( fw );
		conFW = fw;
	}

	private void traceUB( NetworkBE nbe, NetworkUB netExt, NetworkMEE netInt )
	{
		ScConnectorUCC ucc = new ScConnectorUCC( netExt, nbe, netInt );

		// UCC connectors must have distinct IDs, and a second one with the same ID throws.
		Optional<ScConnectorUCC> old = conUCCs.stream( ).filter( con -> con.id( ) == ucc.id( ) ).findAny( );
		if ( old.isPresent( ) )
		{
			ExceptionDescription ed = Explain.msg( "duplicate UCC connectors\n!" );
			ed.msg( "\thave old-connector '%s' got new-connector '%s'", old.get( ), ucc );
			throw ed.create( SysCtlException::new );
		}

		cons.add( ucc );
		conUCCs.add( ucc );
	}

	private void traceUxB( NetworkBE nbe, NetworkUxB netExt, NetworkMEE netInt )
	{
		ScConnectorUSB usb = new ScConnectorUSB( netExt, nbe, netInt );
		// At most one USB connector is allowed.
		if ( conUSB != null )
		{
			ExceptionDescription ed = Explain.msg( "too many USB connectors\n!" );
			ed.msg( "\thave old-connector '%s' got new-connector '%s'", conUSB, usb );
			throw ed.create( SysCtlException::new );
		}

		cons.add( usb );
		conUSB = usb;
	}

	@Override
	protected void init( ScBoard c ) throws Exception
	{
		board = c;
		board.componentType( NetworkBEType.class ).components( ).forEach( this::trace );
		traceFW( );

		// freeze the UCC connector list
		conUCCs = ImmutableList.copyOf( conUCCs );

		// Links are registered only after all connectors exist, because a branch may point to any
		// connector, including one traced later.
		for ( ScConnectorUCC conUCC : conUCCs )
		{
			NetworkBE net = conUCC.netBE( );
			links.put( net.stream( "or_evt" ), conUCC );
		}

		if ( conUSB != null )
		{
			NetworkBE net = conUSB.netBE( );
			links.put( net.stream( "or_evt" ), conUSB );
		}

		if ( conFW != null )
		{
			NetworkNil net = conFW.netExt( );
			links.put( net.stream( "or_evt" ), conFW );
		}

		for ( ScConnectorBase con : cons )
			bind( con );
	}

}
